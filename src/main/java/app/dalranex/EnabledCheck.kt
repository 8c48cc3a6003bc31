/*
 * Reports whether an action is enabled. Kinds 0 and 1 ask the GameGraphicsBridge target whether
 * status can be observed; any other kind asks the MainActivity about privacy consent.
 */
package app.dalranex

import com.lengmou.hzzhmotz.MainActivity

class EnabledCheck(private val kind: Int, private val target: Any) {
    operator fun invoke(): Boolean {
        return when (kind) {
            0 -> (target as GameGraphicsBridge).canObserveStatus()
            1 -> (target as GameGraphicsBridge).canObserveStatus()
            else -> (target as MainActivity).isPrivacyConsentAgreed()
        }
    }
}
