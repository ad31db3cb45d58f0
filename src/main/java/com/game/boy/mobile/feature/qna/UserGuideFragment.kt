/*
 * Builds a help screen with a support button and three links to other guide screens. initView
 * first starts observing MessengerSentState and then binds the click listeners. The report button
 * logs an analytics event, passes the device model and Android release to the support client, and
 * opens a conversation using chatTitle and chatTag. Whenever MessengerSentState notifies and is
 * not yet marked handled, one tagged support message is sent and the state is marked handled. This
 * means repeated notifications do not resend the message.
 */
package com.game.boy.mobile.feature.qna

import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsEvent
import app.remoteconfig.AnalyticsScreen
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.viewModels
import app.ads.ChatSessionState
import com.game.boy.databinding.FragmentUserGuideBinding
import co.solvaza.library.views.base.CommonBaseFragment as BaseFragment
import app.utils.setOnSafeClickListener as setSafeOnClickListener
import app.tracking.SupportChatClient
import gba.game.emulator.metaverse.R
import logging.ChatLog
import messenger.MessengerSentState
import org.koin.android.ext.android.inject
import app.zennoto.navigateSafely
import app.zennoto.trackEventWithParams
import viewmodel.DownloadViewModel

class UserGuideFragment :
    BaseFragment<FragmentUserGuideBinding>(FragmentUserGuideBinding::class.java) {
    private val guideViewModel: DownloadViewModel by viewModels()
    private val supportChatClient: SupportChatClient by inject<SupportChatClient>()
    private val chatTitle: String = "Game emulator"
    private val chatTag = "game_emulator"

    private fun getSupportClient(): SupportChatClient = supportChatClient
    private fun observeMessengerSent() {
        // The log line records whether ChatSessionState is inactive at the moment of the
        // notification.
        MessengerSentState.observe {
            ChatLog.log("FreshChat: dataListen<MESSENGER_SENT> " + !ChatSessionState.isActive())
            // The support request is sent only once
            if (!MessengerSentState.isHandled()) {
                getSupportClient().sendMessage(chatTag, "I need support $chatTitle:6.8-291")
                MessengerSentState.setHandled(true)
            }
        }
    }
    private fun openSupportChat() {
        val supportClient = getSupportClient()
        trackEventWithParams(
            Analytics.supportReportEvent(),
            mapOf(AnalyticsScreen.screenKey() to AnalyticsEvent.reportSupportValue())
        )
        // Device info is passed before openConversation; on a device running release 14 the second
        // value is "Android-14".
        supportClient.setDeviceInfo(
            android.os.Build.MODEL,
            "Android-" + Build.VERSION.RELEASE
        )
        supportClient.openConversation(
            chatTitle,
            listOf(chatTag)
        )
    }
    private fun bindClickListeners() {
        // If the binding is null, no listener is attached and the buttons do nothing.
        binding?.run {
            btnReport.setSafeOnClickListener { openSupportChat() }
            tvDownLoad.setSafeOnClickListener { navigateSafely(R.id.fragmentDownloadGuide) }
            tvSupport.setSafeOnClickListener { navigateSafely(R.id.fragmentFileSupport) }
            tvThemes.setSafeOnClickListener { navigateSafely(R.id.fragmentThemeCustom) }
        }
    }
    override fun initView(savedInstanceState: Bundle?) {
        observeMessengerSent()
        bindClickListeners()
    }
}
