/*
 * Exercises the mission lifecycle against the in-process test backend: reading a mission's detail,
 * taking it, answering its questions on the task list or the paged question screen, dropping it
 * and submitting it. The detail and take helpers call the app's async tasks directly and wait
 * until their callbacks fill one-element arrays. This puts the backend and the local cache in a
 * known state before a screen opens. Child screens started for result are followed, driven, and
 * their result is handed back to the parent through the shadow. Assertions compare the backend's
 * per-user mission record (status, position, submitted JSON) with what the screens show and what
 * MissionDbHelper has stored.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.pojo.MissionDetail;
import com.evvenix.app.task.GetMissionDetailTsk;
import com.evvenix.app.task.GetMissionStatusTsk;
import com.evvenix.app.task.TakeMissionTsk;
import com.evvenix.backend.BackendServer;

import com.evvenix.app.service.LocationTraceService;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class MissionFlowTest extends AppTestBase {

    /**
     * Runs GetMissionDetailTsk and uses waitFor until its callback stores a non-null mission. The
     * one-element array gives the lambda a slot it can write to, which a plain local variable
     * could not be.
     */
    static MissionDetail detail(String missionId) throws Exception {
        final MissionDetail[] result = new MissionDetail[1];
        GetMissionDetailTsk tsk = new GetMissionDetailTsk(app(), missionId);
        tsk.setCallback(mission -> result[0] = mission);
        tsk.execute();
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Fetches the detail first because TakeMissionTsk is built from a MissionDetail, then requires
     * the callback status "OK" and ignores the description. The returned detail carries the
     * question list that the task screens are launched with.
     */
    static MissionDetail take(String missionId) throws Exception {
        MissionDetail d = detail(missionId);
        final String[] status = new String[1];
        TakeMissionTsk tsk = new TakeMissionTsk(app(), d);
        tsk.setCallback((s, desc) -> status[0] = s);
        tsk.execute();
        waitFor(() -> status[0] != null);
        assertEquals("OK", status[0]);
        return d;
    }

    /**
     * Starts the detail screen with request code 17 and waits until the web view has requested a
     * URL. It then fires onPageFinished with that URL so the screen leaves its loading state
     * before the tests read the take button.
     */
    private static MissionDetailActivity openDetail(String missionId) throws Exception {
        final MissionDetailActivity act = start(MissionDetailActivity.class,
                new Intent().putExtra("extra_mission_id", missionId).putExtra("extra_req_code", 17));
        final WebView web = (WebView) act.findViewById(R.id.mission_desc_web);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return act;
    }

    private static MissionTaskListActivity openTasks(String missionId, java.util.List<com.evvenix.app.pojo.MissionQuestion> questions)
            throws Exception {
        return tasks(missionId, questions).get();
    }

    /**
     * Returns the controller rather than the activity so callers can recreate it. The wait on the
     * submit button being shown is where the tests treat the list as loaded.
     */
    private static ActivityController<MissionTaskListActivity> tasks(String missionId,
            java.util.List<com.evvenix.app.pojo.MissionQuestion> questions) throws Exception {
        final ActivityController<MissionTaskListActivity> controller = Robolectric.buildActivity(MissionTaskListActivity.class, new Intent()
                .putExtra("extra_mission_name", "Mission " + missionId).putExtra("extra_mission_id", missionId)
                .putParcelableArrayListExtra("extra_question_list", (ArrayList<com.evvenix.app.pojo.MissionQuestion>) questions)).setup();
        waitFor(() -> shown(controller.get().findViewById(R.id.submit_mission_btn)));
        return controller;
    }

    /**
     * Casts whatever follow returns, so a wrong screen fails at once with a ClassCastException.
     */
    private static <T extends Activity> T answer(Activity list, Class<T> type) {
        return type.cast(follow(list));
    }

    /**
     * Runs pending transactions first so a dialog shown by the click just made is attached and can
     * be found by tag.
     */
    private static void dialogButton(android.support.v4.app.FragmentActivity act, String tag, int id) {
        act.getSupportFragmentManager().executePendingTransactions();
        ((MyDialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(id).performClick();
    }

    /**
     * Returns null when the backend holds no record of this mission for the user, that is, when it
     * was never taken.
     */
    private static String statusOnServer(String email, String missionId) {
        BackendServer.Taken t = backend.userByEmail(email).missions.get(missionId);
        return t == null ? null : t.status;
    }

    @Test
    public void detailTakesMissionStoresItAndOpensTheTaskList() throws Exception {
        String email = registerUser();
        final MissionDetailActivity act = openDetail("m2");
        WebView web = (WebView) act.findViewById(R.id.mission_desc_web);
        // The description comes from the backend's missioninfo URL with the mission id, and the
        // request must carry a SESSION_ID header.
        assertEquals(backend.url() + "/dak/control/missioninfo?missionId=m2", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getLastAdditionalHttpHeaders().get("SESSION_ID"));
        assertEquals("Take this mission", text(act, R.id.take_mission));

        // The first click takes the mission. The label turning to "Go to the mission" marks
        // completion, after which the backend status is STARTED and the mission is cached locally.
        act.findViewById(R.id.take_mission).performClick();
        waitFor(() -> "Go to the mission".equals(text(act, R.id.take_mission)));
        assertEquals(act.getString(R.string.take_mission_success_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(BackendServer.STARTED, statusOnServer(email, "m2"));
        // The cache lookup is given a detail with only the id set and still finds the mission, so
        // the lookup needs only the id.
        MissionDetail cached = new MissionDetail();
        cached.setMissionId("m2");
        assertTrue(MissionDbHelper.getInstance(act).isMissionCached(cached));

        // Once taken, the same button opens the task list with request code 19, passing the
        // detail's two questions.
        act.findViewById(R.id.take_mission).performClick();
        ShadowActivity.IntentForResult tasks = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MissionTaskListActivity.class.getName(), tasks.intent.getComponent().getClassName());
        assertEquals(19, tasks.requestCode);
        assertEquals(2, tasks.intent.getParcelableArrayListExtra("extra_question_list").size());
    }

    @Test
    public void takeWithoutSessionRegistersAndRefusedTakeShowsDialog() throws Exception {
        // Without a session, the take button sends the guest to RegisterNaviActivity with request
        // code 1.
        MissionDetailActivity guest = openDetail("m1");
        guest.findViewById(R.id.take_mission).performClick();
        ShadowActivity.IntentForResult next = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(RegisterNaviActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);

        registerUser();
        // Both screens load m1 before either takes it. The first take succeeds, so the second is
        // refused with a "take_mission_dlg" naming status MS_STARTED, and that dialog's positive
        // button leads to the main menu.
        final MissionDetailActivity first = openDetail("m1");
        final MissionDetailActivity second = openDetail("m1");
        first.findViewById(R.id.take_mission).performClick();
        waitFor(() -> "Go to the mission".equals(text(first, R.id.take_mission)));
        second.findViewById(R.id.take_mission).performClick();
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("take_mission_dlg") != null
                && second.getSupportFragmentManager().findFragmentByTag("take_mission_dlg").getView() != null
                && findText(second.getSupportFragmentManager().findFragmentByTag("take_mission_dlg").getView(),
                        "This mission can't be taken: it is MS_STARTED") != null);
        dialogButton(second, "take_mission_dlg", android.R.id.button1);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationWhileTakingShowsTheTakenMissionWithoutTheDialog() throws Exception {
        String email = registerUser();
        ActivityController<MissionDetailActivity> controller = Robolectric.buildActivity(MissionDetailActivity.class,
                new Intent().putExtra("extra_mission_id", "m2")).setup();
        final WebView web = (WebView) controller.get().findViewById(R.id.mission_desc_web);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        controller.get().findViewById(R.id.take_mission).performClick();
        // Recreating right after the click must still end with the mission started, the button
        // reading "Go to the mission" after the reload, and no take dialog in the rebuilt screen.
        controller.recreate();
        final MissionDetailActivity act = controller.get();
        final WebView again = (WebView) act.findViewById(R.id.mission_desc_web);
        waitFor(() -> shadowOf(again).getLastLoadedUrl() != null);
        shadowOf(again).getWebViewClient().onPageFinished(again, shadowOf(again).getLastLoadedUrl());
        assertEquals(BackendServer.STARTED, statusOnServer(email, "m2"));
        assertEquals("Go to the mission", text(act, R.id.take_mission));
        assertNull(act.getSupportFragmentManager().findFragmentByTag("take_mission_dlg"));
    }

    @Test
    public void unknownMissionDetailOffersRetry() throws Exception {
        // An unknown mission id shows retry and keeps the take button hidden.
        final MissionDetailActivity act = start(MissionDetailActivity.class, new Intent().putExtra("extra_mission_id", "nope"));
        waitFor(() -> shown(act.findViewById(R.id.retry)));
        assertFalse(shown(act.findViewById(R.id.take_mission)));
    }

    @Test
    public void detailPrunesAnExpiredLocalCopyOnly() throws Exception {
        registerUser();
        MissionDetail expired = detail("m2");
        // A time limit of 0 marks the saved copy of m2 as expired. Opening the two details must
        // remove that copy and keep m3's running one.
        expired.setTimeLimit(0L);
        MissionDbHelper.getInstance(app()).saveMission(expired);
        MissionDetail running = detail("m3");
        MissionDbHelper.getInstance(app()).saveMission(running);
        openDetail("m2");
        openDetail("m3");
        assertFalse(MissionDbHelper.getInstance(app()).isMissionCached(expired));
        assertTrue(MissionDbHelper.getInstance(app()).isMissionCached(running));
    }

    @Test
    public void taskListAnswersEveryQuestionTypeAndSubmits() throws Exception {
        String email = registerUser();
        MissionDetail m1 = take("m1");
        // traceAt sets the position whose latitude, 22.3, is later found in the submission. The
        // 150 ms idle lets the list settle before its counters are read.
        MissionListTest.traceAt(22.3, 114.17);
        final MissionTaskListActivity list = openTasks("m1", m1.getQuestionList());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        // The counter reads answered over visible questions: none answered out of four. The timer
        // starts from one hour, and the pattern allows for a few seconds passing.
        assertEquals("0/4", text(list, R.id.current_task_txt));
        assertTrue(text(list, R.id.time_txt).matches("01:00:00|00:59:5\\d"));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        shadowOf(rows).populateItems();

        // single choice "Yes" shows the hidden follow-up question, "No" hides it again
        choose(list, rows, 0);
        assertEquals("1/5", text(list, R.id.current_task_txt));
        // A second list opened with a freshly fetched question list also shows 1/5. The revealed
        // follow-up therefore comes from the stored answer, not from the first screen's state.
        final MissionTaskListActivity restored = openTasks("m1", detail("m1").getQuestionList());
        assertEquals("1/5", text(restored, R.id.current_task_txt));
        choose(list, rows, 1);
        assertEquals("1/4", text(list, R.id.current_task_txt));
        // Answering "No" drops the list back to four rows. Choosing "Yes" again brings back the
        // fifth row used below.
        assertEquals(4, rows.getCount());
        choose(list, rows, 0);

        // open question (the follow-up now stands third)
        shadowOf(rows).populateItems();
        assertEquals(5, rows.getCount());
        rows.getChildAt(2).performClick();
        MissionTaskItemActivity qa = answer(list, MissionTaskItemActivity.class);
        ((EditText) qa.findViewById(R.id.task_question_answer)).setText("three");
        qa.findViewById(R.id.ok_btn).performClick();
        deliver(list, qa);

        // multiple choice
        shadowOf(rows).populateItems();
        rows.getChildAt(3).performClick();
        MissionTaskItemActivity mc = answer(list, MissionTaskItemActivity.class);
        ListView boxes = (ListView) mc.findViewById(android.R.id.list);
        shadowOf(boxes).populateItems();
        // Ticking the first and third choices stores their ids joined by a comma in list order,
        // "c141,c143".
        boxes.performItemClick(boxes.getChildAt(0), 0, 0);
        boxes.performItemClick(boxes.getChildAt(2), 2, 2);
        mc.findViewById(R.id.ok_btn).performClick();
        deliver(list, mc);
        assertEquals("c141,c143", MissionDbHelper.getInstance(list).getAnswerOfQuestion("m1", "q14"));

        // photo: the camera writes the file it was given, then returns
        shadowOf(rows).populateItems();
        rows.getChildAt(4).performClick();
        MissionTaskItemActivity photo = answer(list, MissionTaskItemActivity.class);
        photo.findViewById(R.id.take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        // The camera intent must be ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI. cameraWrites
        // fills that file before RESULT_OK is delivered, so the screen finds the photo where it
        // told the camera to put it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        cameraWrites(out);
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Idling lets the result handling finish before the retake starts.
        shadowOf(Looper.getMainLooper()).idle();
        // a retake cancelled in the camera keeps the photo taken before
        photo.findViewById(R.id.take_photo).performClick();
        // A second tap asks through "dlg_retake_photo_tag" before it starts the camera again.
        // Cancelling that capture leaves the first file's path as the answer.
        dialogButton(photo, "dlg_retake_photo_tag", android.R.id.button1);
        ShadowActivity.IntentForResult retake = shadowOf(photo).getNextStartedActivityForResult();
        shadowOf(photo).receiveResult(retake.intent, Activity.RESULT_CANCELED, null);
        photo.findViewById(R.id.ok_btn).performClick();
        assertEquals(out.getPath(), shadowOf(photo).getResultIntent().getStringExtra("extra_question_answer"));
        deliver(list, photo);
        // Row 0 is the only question left unanswered, which gives 4/5.
        assertEquals("4/5", text(list, R.id.current_task_txt));

        // one question left: the comment box opens; with a comment the mission goes out
        list.findViewById(R.id.submit_mission_btn).performClick();
        assertTrue(shown(list.findViewById(R.id.submit_mission_comment_layout)));
        // Opening the comment box sends nothing yet, so the backend status is still STARTED.
        assertEquals(BackendServer.STARTED, statusOnServer(email, "m1"));
        ((EditText) list.findViewById(R.id.comment_content)).setText("The sign was hidden");
        list.findViewById(R.id.submit_mission_btn).performClick();
        // The submission is done once the backend reaches VERIFYING and the success dialog shows
        // its title.
        waitFor(() -> BackendServer.VERIFYING.equals(statusOnServer(email, "m1"))
                && findDialogText(list, list.getString(R.string.succeed_submit_dlg_title)));
        BackendServer.Taken sent = backend.userByEmail(email).missions.get("m1");
        // The sent record holds the traced latitude "22.3" and the comment, and the single-choice
        // id "c121" at index 1. Index 4 holds the photo as Base64, and its decoded bytes start
        // with the JPEG start marker FF D8.
        assertEquals("22.3", sent.lat);
        assertEquals("The sign was hidden", sent.submitted.getString("comments"));
        JSONArray answers = sent.submitted.getJSONArray("answers");
        assertEquals("c121", answers.getJSONObject(1).getString("answer"));
        byte[] jpeg = java.util.Base64.getDecoder().decode(answers.getJSONObject(4).getString("answer"));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The dialog's buttonTW opens the mission list with request code 21, finishes the task
        // list and removes the stored answers for m1.
        dialogButton(list, "submit_mission_dlg", R.id.buttonTW);
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MissionListActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(21, next.requestCode);
        assertTrue(list.isFinishing());
        assertNull(MissionDbHelper.getInstance(list).getAnswerOfQuestion("m1", "q11"));
    }

    @Test
    public void photoTakenWhileTheItemScreenIsRebuiltIsKept() throws Exception {
        registerUser();
        MissionDetail m1 = take("m1");
        // Launches the item screen directly with the question at index 4, the photo one. The
        // capture result then arrives only after recreate, and q15's stored answer must equal the
        // output path, so the path survives the rebuild.
        ActivityController<MissionTaskItemActivity> controller = Robolectric.buildActivity(MissionTaskItemActivity.class,
                new Intent().putExtra("extra_mission_id", "m1").putExtra("extra_task_data", m1.getQuestionList().get(4))).setup();
        controller.get().findViewById(R.id.take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        cameraWrites(out);
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> out.getPath().equals(MissionDbHelper.getInstance(app()).getAnswerOfQuestion("m1", "q15")));
    }

    @Test
    public void dropFromTheItemScreenUnwindsTheTaskList() throws Exception {
        String email = registerUser();
        MissionDetail m2 = take("m2");
        final MissionTaskListActivity list = openTasks("m2", m2.getQuestionList());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        // Confirming the drop finishes the item screen with result code 1048577. Handing that
        // result to the list makes the list finish with 273, so both screens close.
        rows.getChildAt(0).performClick();
        final MissionTaskItemActivity item = answer(list, MissionTaskItemActivity.class);
        item.findViewById(R.id.cancel_mission_btn).performClick();
        dialogButton(item, "cancel_mission_confirm_dlg", android.R.id.button1);
        waitFor(() -> item.isFinishing());
        assertEquals(1048577, shadowOf(item).getResultCode());
        deliver(list, item);
        assertEquals(273, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());

        ActivityController<MissionTaskItemActivity> rotating = Robolectric.buildActivity(MissionTaskItemActivity.class, new Intent()
                .putExtra("extra_mission_id", "m2").putExtra("extra_task_data", m2.getQuestionList().get(0))).setup();
        // A fresh item screen on the already dropped m2 is used for the rotation case, then for a
        // second drop that must fail with the fail toast and keep the screen open.
        rotating.get().findViewById(R.id.cancel_mission_btn).performClick();
        // rotated while dropping: the request is cancelled and its dialog goes too
        assertFalse(dialogSurvivesRotation(rotating,
                () -> dialogButton(rotating.get(), "cancel_mission_confirm_dlg", android.R.id.button1), "cancel_mission_dlg"));
        final MissionTaskItemActivity again = rotating.get();
        again.findViewById(R.id.cancel_mission_btn).performClick();
        dialogButton(again, "cancel_mission_confirm_dlg", android.R.id.button1);
        waitFor(() -> again.getString(R.string.cancel_mission_fail_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        // a dropped mission can be taken again
        final MissionDetailActivity detail = openDetail("m2");
        assertEquals("Take this mission", text(detail, R.id.take_mission));
        detail.findViewById(R.id.take_mission).performClick();
        waitFor(() -> "Go to the mission".equals(text(detail, R.id.take_mission)));
        assertEquals(BackendServer.STARTED, statusOnServer(email, "m2"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics decode a missing file as a blank bitmap
    public void submitRulesNoGpsRefusedAndOutOfTime() throws Exception {
        String email = registerUser();
        // no photo question: a complete mission goes out without a position
        MissionDetail m2 = take("m2");
        // Saving both of m2's answers straight into the database makes the list open complete, so
        // one click submits it.
        MissionDbHelper.getInstance(app()).saveQuestionAnswer("m2", "q21", "four");
        MissionDbHelper.getInstance(app()).saveQuestionAnswer("m2", "q22", "c221");
        ActivityController<MissionTaskListActivity> rotating = tasks("m2", m2.getQuestionList());
        // rotated while submitting: the request is cancelled and its dialog goes too
        assertFalse(dialogSurvivesRotation(rotating,
                () -> rotating.get().findViewById(R.id.submit_mission_btn).performClick(), "submit_mission_dlg"));
        final MissionTaskListActivity complete = rotating.get();
        waitFor(() -> shown(complete.findViewById(R.id.submit_mission_btn)));
        complete.findViewById(R.id.submit_mission_btn).performClick();
        waitFor(() -> findDialogText(complete, complete.getString(R.string.succeed_submit_dlg_title)));
        assertEquals(BackendServer.VERIFYING, statusOnServer(email, "m2"));
        // No position has been traced for this submission, and none is sent: the recorded latitude
        // is null.
        assertNull(backend.userByEmail(email).missions.get("m2").lat);

        // a photo answer whose file is gone fails the submission instead of leaving it out
        MissionDetail m3 = take("m3");
        // Pointing q32's answer at a file that does not exist makes the submission fail with the
        // fail toast. The backend keeps the mission STARTED.
        MissionDbHelper.getInstance(app()).saveQuestionAnswer("m3", "q32", "/missing/photo.jpg");
        final MissionTaskListActivity unreadable = openTasks("m3", m3.getQuestionList());
        ((EditText) unreadable.findViewById(R.id.comment_content)).setText("Photo lost");
        unreadable.findViewById(R.id.submit_mission_btn).performClick();
        waitFor(() -> unreadable.getString(R.string.submit_mission_fail_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BackendServer.STARTED, statusOnServer(email, "m3"));

        MissionDetail m1 = take("m1");
        final MissionTaskListActivity list = openTasks("m1", m1.getQuestionList());
        // m1 still has unanswered questions and no position, so submit shows the no-GPS toast and
        // does not open the comment box.
        list.findViewById(R.id.submit_mission_btn).performClick();
        assertEquals(list.getString(R.string.submit_without_gps_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(list.findViewById(R.id.submit_mission_comment_layout)));

        MissionListTest.traceAt(22.3, 114.17);
        final MissionTaskListActivity refused = openTasks("m1", m1.getQuestionList());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        ((EditText) refused.findViewById(R.id.comment_content)).setText("Could not finish");
        // Setting the backend record to DROPPED makes it refuse the submission; the fail toast
        // shows and the screen stays open.
        backend.userByEmail(email).missions.get("m1").status = BackendServer.DROPPED;
        refused.findViewById(R.id.submit_mission_btn).performClick();
        waitFor(() -> refused.getString(R.string.submit_mission_fail_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        // Re-saving m1 with time limit 0 shows a zero timer. Submit then opens
        // "submit_mission_dlg", whose positive button leads to the main menu.
        MissionDbHelper.getInstance(app()).deleteMission("m1");
        m1.setTimeLimit(0L);
        MissionDbHelper.getInstance(app()).saveMission(m1);
        final MissionTaskListActivity late = openTasks("m1", m1.getQuestionList());
        assertEquals("00:00:00", text(late, R.id.time_txt));
        late.findViewById(R.id.submit_mission_btn).performClick();
        dialogButton(late, "submit_mission_dlg", android.R.id.button1);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(late).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagedQuestionsSubmitOnlyWhenEveryPageIsDone() throws Exception {
        String email = registerUser();
        MissionDetail m3 = take("m3");
        MissionDbHelper.getInstance(app()).saveQuestionAnswer("m3", "q31", "Queue of 5");
        Robolectric.buildService(LocationTraceService.class).create();
        // choice questions get no page
        final MissionQuestionActivity choices = Robolectric.buildActivity(MissionQuestionActivity.class, new Intent()
                .putParcelableArrayListExtra("extra_question_list", (ArrayList<com.evvenix.app.pojo.MissionQuestion>) detail("m1").getQuestionList()))
                .setup().get();
        waitFor(() -> shown(choices.findViewById(R.id.right_op)));
        // Of m1's five questions the two choice ones get no page, which leaves three pages.
        assertEquals("1/3", text(choices, R.id.page_indicator));

        ActivityController<MissionQuestionActivity> controller = Robolectric.buildActivity(MissionQuestionActivity.class, new Intent()
                .putExtra("extra_mission_name", m3.getMissionName()).putExtra("extra_mission_id", "m3")
                .putExtra("extra_latitude", "22.2821").putExtra("extra_longitude", "114.1551")
                .putParcelableArrayListExtra("extra_question_list", (ArrayList<com.evvenix.app.pojo.MissionQuestion>) m3.getQuestionList()))
                .setup();
        final MissionQuestionActivity first = controller.get();
        waitFor(() -> shown(first.findViewById(R.id.right_op)));
        // a capture cancelled before the screen is rebuilt leaves the photo page incomplete
        first.findViewById(R.id.take_photo).performClick();
        // The capture is cancelled before the rebuild, so m3 shows two pages and the photo page
        // stays incomplete.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        controller.recreate();
        final MissionQuestionActivity act = controller.get();
        waitFor(() -> shown(act.findViewById(R.id.right_op)));
        assertEquals("1/2", text(act, R.id.page_indicator));
        // right_op refuses with a toast while a page is incomplete, and the first page shows q31's
        // stored answer.
        act.findViewById(R.id.right_op).performClick();
        assertEquals("You should accomplish the questions first", ShadowToast.getTextOfLatestToast());

        assertEquals("Queue of 5", ((EditText) act.findViewById(R.id.answer)).getText().toString());
        ((android.support.v4.view.ViewPager) act.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2/2", text(act, R.id.page_indicator));
        android.location.LocationManager lm = (android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // A 500 m network fix is simulated, but the submission still carries the latitude handed
        // in through the intent, 22.2821.
        shadowOf(lm).simulateLocation(MissionListTest.fix("network", 22.28, 114.15, 500f));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));

        View camera = act.findViewById(R.id.take_photo);
        camera.performClick();
        ShadowActivity.IntentForResult shot = shadowOf(act).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        cameraWrites(out);
        // The photo now exists, so after the rotation case the next right_op click submits.
        shadowOf(act).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // rotated while submitting: the request is cancelled and its dialog goes too
        assertFalse(dialogSurvivesRotation(controller, () -> act.findViewById(R.id.right_op).performClick(), "submit_mission_dlg"));
        final MissionQuestionActivity again = controller.get();
        waitFor(() -> shown(again.findViewById(R.id.right_op)));
        again.findViewById(R.id.right_op).performClick();
        waitFor(() -> "Submit mission success".equals(ShadowToast.getTextOfLatestToast()));
        // Success hides right_op, moves the backend to VERIFYING and sends q31's answer first.
        assertFalse(shown(again.findViewById(R.id.right_op)));
        BackendServer.Taken sent = backend.userByEmail(email).missions.get("m3");
        assertEquals(BackendServer.VERIFYING, sent.status);
        assertEquals("Queue of 5", sent.submitted.getJSONArray("answers").getJSONObject(0).getString("answer"));
        assertEquals("22.2821", sent.lat);
        // a GPS fix replaces the position handed in
        shadowOf(lm).simulateLocation(MissionListTest.fix("gps", 22.28, 114.15, 5f));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        // After the GPS fix, getLat reports that fix's latitude, 22.28.
        assertEquals(22.28, again.getLat(), 1e-9);
    }

    @Test
    public void missionStatusCallReportsTheUsersStatus() throws Exception {
        registerUser();
        final String[] status = new String[1];
        GetMissionStatusTsk before = new GetMissionStatusTsk(app(), "m2");
        before.setCallback(s -> status[0] = s);
        before.execute();
        waitFor(() -> status[0] != null);
        assertEquals("MS_OPENED", status[0]);
        take("m2");
        status[0] = null;
        GetMissionStatusTsk after = new GetMissionStatusTsk(app(), "m2");
        after.setCallback(s -> status[0] = s);
        after.execute();
        waitFor(() -> status[0] != null);
        assertEquals("MS_STARTED", status[0]);
        final boolean[] done = new boolean[1];
        GetMissionStatusTsk unknown = new GetMissionStatusTsk(app(), "nope");
        unknown.setCallback(s -> { status[0] = s; done[0] = true; });
        unknown.execute();
        waitFor(() -> done[0]);
        assertNull(status[0]);
    }

    /**
     * Returns false while the submit dialog is missing or has no view yet. This lets waitFor keep
     * polling.
     */
    private static boolean findDialogText(MissionTaskListActivity act, String text) {
        android.support.v4.app.Fragment f = act.getSupportFragmentManager().findFragmentByTag("submit_mission_dlg");
        return f != null && f.getView() != null && findText(f.getView(), text) != null;
    }

    /** Answers the single-choice question in the second row with the given choice. */
    private static void choose(MissionTaskListActivity list, ListView rows, int choice) {
        shadowOf(rows).populateItems();
        rows.getChildAt(1).performClick();
        MissionTaskItemActivity sc = answer(list, MissionTaskItemActivity.class);
        ListView choices = (ListView) sc.findViewById(android.R.id.list);
        shadowOf(choices).populateItems();
        // Passing the index as both position and id selects the choice as a tap on that row would.
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        sc.findViewById(R.id.ok_btn).performClick();
        deliver(list, sc);
    }

    /** Writes a small JPEG where the camera was told to, as the camera app does. */
    private static void cameraWrites(Uri out) throws java.io.IOException {
        // Uses the URI's path as a plain file path, so this expects a file-scheme output URI. It
        // writes an 8x6 bitmap as a JPEG at quality 90.
        FileOutputStream file = new FileOutputStream(out.getPath());
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        file.close();
    }

    /** Hands the item screen's result back to the task list, as the system does. */
    private static void deliver(Activity list, Activity item) {
        // The child must have finished before its result is read. The list's queued
        // start-for-result intent is consumed and paired with the child's result code and data.
        assertTrue(item.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started.intent, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
    }
}
