/*
 * Checked-change listener that acts only when the button becomes checked. It then calls
 * ChallengeNativeView.access$9300 with the stored view, the value of access$9900 for that view,
 * and true. Unchecking changes nothing but the static counters.
 */
package com.solretix.shared.cs.userinterfaces;

import android.widget.CompoundButton;

final class ChallengeNativeView$9 implements CompoundButton.OnCheckedChangeListener {
    // Integrity counters; the failing branches below are never reached for these values
    private static int guardA;
    private static int guardB = 1;
    private ChallengeNativeView challengeView;

    ChallengeNativeView$9(ChallengeNativeView challengeNativeView) {
        this.challengeView = challengeNativeView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = guardA + 87;
        guardB = i % 128;
        // guardA stays even across calls (0, then 54 after a first unchecked call), so i is odd
        // and this division by zero is skipped. Later, i2 = odd guardB + 95 is even, so the method
        // returns below.
        if (i % 2 == 0) {
            int unused = 86 / 0;
        }
        if (z) {
            ChallengeNativeView challengeNativeView = this.challengeView;
            ChallengeNativeView.access$9300(challengeNativeView, ChallengeNativeView.access$9900(challengeNativeView), z);
            guardA = (guardB + 57) % 128;
        }
        int i2 = guardB + 95;
        guardA = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        ((ChallengeNativeView$9) null).superHashCode();
        throw null;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
