/*
 * Lets code holding an Analytics value reach the Analytics object.
 */
package com.game.boy.mobile.feature.qna.guide_download.tab

import app.remoteconfig.Analytics

val Analytics.instance get() = Analytics
