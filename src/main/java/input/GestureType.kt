package input

enum class GestureType {
    FIRST_TOUCH,
    SINGLE_TAP,
    DOUBLE_TAP,
    TRIPLE_TAP,
    LONG_PRESS,
}
