package com.game.boy.mobile.feature.qna

import app.ads.ChatSessionState
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import app.tracking.SupportChatClient

/** The names the help screens report under. */
fun Analytics.supportReportEvent() = probReportAction
fun Analytics.guideTabEvent() = tutorial
fun AnalyticsScreen.screenKey() = pageName
fun AnalyticsEvent.reportSupportValue() = problem
fun AnalyticsEvent.guideTabValue() = guide
/**
 * Each value is the receiver's own member, unchanged.
 */
fun AnalyticsEvent.downloadTabValue() = download

/**
 * True while the session's enabled flag is set.
 */
fun ChatSessionState.isActive() = enabled

/** The support chat calls under the names the help screen uses. */
fun SupportChatClient.sendMessage(topicTag: String, message: String) = sendTaggedMessage(topicTag, message)
fun SupportChatClient.openConversation(topicTitle: String, filterTag: List<String>) = showConversations(topicTitle, filterTag)
/**
 * Passes model and system, in that order, to setUserName.
 */
fun SupportChatClient.setDeviceInfo(model: String, system: String) = setUserName(model, system)
