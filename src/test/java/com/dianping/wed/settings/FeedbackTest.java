/*
 * Submits feedback through the feedback screen and checks what the server received. The first test
 * checks that submit stays disabled for blank text, that text with &, =, +, % and / arrives
 * unchanged, that a thank-you toast shows, that the screen finishes, and that exactly one more
 * code log reaches the server. The second routes requests to a missing path, expects the not-found
 * message with the screen kept open, then restores the domain and sends the same text again.
 */
package com.dianping.wed.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.wed.AppTestCase;
import com.dianping.wed.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FeedbackTest extends AppTestCase {

    @Test
    public void feedbackReachesTheServerAsTypedWithTheCodeLog() {
        // Counted first, so the final wait expects exactly one new code log.
        int logs = server.codeLogs().size();
        Activity feedback = open("dpwed://feedback").get();
        EditText text = feedback.findViewById(R.id.real_name);
        Button submit = feedback.findViewById(R.id.btn_feedback);
        assertFalse(submit.isEnabled());
        // Whitespace and a newline alone must still leave submit disabled.
        text.setText("  \n ");
        assertFalse(submit.isEnabled());
        // Its &, =, + and % would be changed by a careless form encoding, so an exact match proves
        // the text is sent as typed.
        String message = "婚期 5/20 & 预算=3万+ 100%";
        text.setText(message);
        assertTrue(submit.isEnabled());
        submit.performClick();
        settle();
        assertEquals(message, last(server.feedbacks()));
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        // Polled rather than read once; waitFor returns whether the count reached one more before
        // it gave up.
        assertTrue(waitFor(() -> server.codeLogs().size() == logs + 1));
    }

    @Test
    public void failedSubmitShowsTheMessageAndCanBeSentAgain() {
        MApiDebugAgent debug = (MApiDebugAgent) DPApplication.instance().getService("mapi_debug");
        // The domain is pointed at a missing path, so the submit fails with the server's not-found
        // message naming the feedback request.
        debug.setSwitchDomain(server.url() + "/offline");
        Activity feedback = open("dpwed://feedback").get();
        ((EditText) feedback.findViewById(R.id.real_name)).setText("第二次再发");
        Button submit = feedback.findViewById(R.id.btn_feedback);
        submit.performClick();
        settle();
        assertEquals("找不到该页面：/offline/dpwed/getwedfeedback.bin", ShadowToast.getTextOfLatestToast());
        // After a failure the screen stays open with its text, so the same button can send it
        // again.
        assertFalse(feedback.isFinishing());

        debug.setSwitchDomain(server.url());
        submit.performClick();
        settle();
        assertEquals("第二次再发", last(server.feedbacks()));
        assertTrue(feedback.isFinishing());
    }

    private static String last(List<String> list) {
        // Returns null for an empty list, so a missing feedback fails the equality check instead
        // of throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
