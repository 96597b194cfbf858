package io.vallavik.sdk.adnetwork.models.bid

/**
 * Creative attribute codes. value is the numeric code, starting at 1, unlike the ordinal.
 */
enum class CreativeAttribute (val value: Int) {
    AUDIO_AUTO_PLAY(1),                 // Audio ad (auto-play)
    AUDIO_USER_INITIATED(2),            // Audio ad (user initiated)
    EXPANDABLE_AUTOMATIC(3),            // Expandable (automatic)
    EXPANDABLE_CLICK(4),                // Expandable (user initiated - click)
    EXPANDABLE_ROLLOVER(5),             // Expandable (user initiated - rollover)
    IN_BANNER_VIDEO_AUTO_PLAY(6),       // In-banner video ad (auto-play)
    IN_BANNER_VIDEO_USER_INITIATED(7),  // In-banner video ad (user initiated)
    POP(8),                             // Pop (e.g., over, under, or upon exit)
    PROVOCATIVE_IMAGERY(9),             // Provocative or suggestive imagery
    EXTREME_ANIMATION(10),              // Shaky, flashing, flickering, extreme animation, smileys
    SURVEYS(11),                        // Surveys
    TEXT_ONLY(12),                      // Text only
    USER_INTERACTIVE(13),               // User interactive (e.g., embedded games)
    WINDOWS_DIALOG(14),                 // Windows dialog or alert style
    AUDIO_ON_OFF_BUTTON(15),            // Has audio on/off button
    SKIP_BUTTON(16),                    // Ad provides skip button
    ADOBE_FLASH(17)                     // Adobe Flash
}
