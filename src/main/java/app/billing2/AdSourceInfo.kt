/*
 * Records the page and datasource details of an ad click; every field may be null.
 */
package app.billing2

class AdSourceInfo(
    /**点击广告的页面名称*/
    val pageName: String?,
    /**点击广告的datasource的名称*/
    val dsName: String?,
    /**点击广告的datasource的条件*/
    val dsCondition: String?,
    /**点击广告的额外信息*/
    val extraInfo: Map<String, String>?
)
