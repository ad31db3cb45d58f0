/*
 * Pairs an action with text that stays empty unless the three-argument constructor sets it.
 */
package app.security

class SecurityMessage(var type: SecurityAction) {
    var title = ""
    var content = ""

    constructor(type: SecurityAction, title: String,content: String): this(type) {
        this.title = title
        this.content = content
    }
}
