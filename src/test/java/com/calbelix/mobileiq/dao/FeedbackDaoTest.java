package com.calbelix.mobileiq.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbelix.mobileiq.bean.Feedback;
import com.calbelix.mobileiq.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDaoTest {

    @After
    public void tearDown() {
        SdkTestSupport.stopManager();
    }

    @Test
    public void rowRoundTripsByMessageId() {
        SdkTestSupport.startManager();
        FeedbackDao dao = new FeedbackDao();
        Feedback feedback = new Feedback();
        feedback.setMsgId("42");
        feedback.setMessage("slow at night");
        feedback.setSendTime("2026-12-17 08:00");

        assertTrue(dao.insert(feedback) > 0);
        Feedback read = dao.queryByMsgId("42");
        assertEquals("slow at night", read.getMessage());
        assertEquals("2026-12-17 08:00", read.getSendTime());

        assertEquals(1, dao.deleteByMsgId("42"));
        assertNull(dao.queryByMsgId("42"));
        dao.close();
    }
}
