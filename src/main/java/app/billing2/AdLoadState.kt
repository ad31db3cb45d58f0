package app.billing2

/**
 * The FAIL_BY_ values refine FAIL with the reason a request was dropped.
 */
enum class AdLoadState {
    
    /**
     *  广告正在去下载
     */
    START,
    
    /**
     *  广告正在请求中
     */
    LOADING,
    
    /**
     *  广告下载正常
     */
    SUCCESS,
    
    /**
     * 广告下载异常
     */
    FAIL,
    
    /**广告数量没有超过阈值*/
    FAIL_BY_LOAD,
    
    /**广告初始化异常*/
    FAIL_BY_INIT,
    
    /**广告id异常*/
    FAIL_BY_ID,
    
    /**广告当前正在展示，所以丢弃此次请求*/
    FAIL_BY_IS_SHOW,
    
    /**广告当前准备超过阈值*/
    FAIL_BY_THRESHOLD_NOW;
}
