package com.nornedex.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String KEY = "sk-stand-in";
    private static final String FONT_TASK = "打开设置，把字体调大";
    private static HttpServer model;
    private static String base;
    private ActivityController<MainActivity> controller;
    private StandInPhone phone;

    @BeforeClass public static void startModel() throws Exception {
        model = StandInModelServer.start(0, KEY);
        base = "http://127.0.0.1:" + model.getAddress().getPort();
    }

    @AfterClass public static void stopModel() { model.stop(0); }

    @Before public void keystore() { StandInKeyStore.install(); }

    @After public void phoneOff() { if (phone != null) phone.turnOff(); }

    // Job 1
    @Test public void launchShowsTheScreenAndBringsBackTheLatestConversation() {
        ConversationStore store = new ConversationStore(context());
        String session = store.ensureSession();
        store.append(session, "user", "打开相册");
        store.append(session, "assistant", "相册打开了。");
        MainActivity app = launch(true);
        for (String shown : new String[]{"•　继续说", "暂停", "查看步骤", "接管手机", "设置", "打开相册", "相册打开了。"}) assertTrue(shown, visible(app, shown));
        assertFalse(visible(app, "你还没有开始任务"));
        assertNotNull(BitmapFactory.decodeResource(app.getResources(), R.drawable.assistant_orb));
    }

    // Job 2
    @Test public void privacyPolicyComesBackUntilAcceptedThenOnboarding() {
        launch(false);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        tap(ShadowDialog.getLatestDialog(), "稍后查看");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("怎么使用帮老师", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        controller.destroy();
        launch(false);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        tap(ShadowDialog.getLatestDialog(), "我已阅读并继续");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("onboarding_seen", false));
        controller.destroy();
        ShadowDialog.reset();
        launch(false);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Job 3
    @Test public void orbTapSquashesAndSettles() {
        MainActivity app = launch(true);
        View orb = find(app.getWindow().getDecorView(), "点我打招呼");
        orb.performClick();
        float least = 0, widest = 1;
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            least = Math.min(least, orb.getRotation());
            widest = Math.max(widest, orb.getScaleX());
        }
        assertEquals(-12f, least, 0.01f);
        assertEquals(1.12f, widest, 0.01f);
        assertEquals(0f, orb.getRotation(), 0.01f);
        assertEquals(1f, orb.getScaleX(), 0.01f);
    }

    // Job 4
    @Test public void introNeedsAKeyThenShowsStoresAndSpeaksTheReply() {
        MainActivity app = launch(true);
        tap(app, "开始一个新对话");
        assertTrue(dialogShows("连接设置"));
        saveSettings(app, KEY, base);
        tap(app, "开始一个新对话");
        waitUntil(() -> visible(app, "帮老师") && text(app, "你问的是") != null);
        String reply = text(app, "你问的是");
        assertTrue(reply, reply.contains("你好，帮老师，你可以做什么？"));
        assertEquals(reply, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        List<ConversationStore.Message> stored = messages();
        assertEquals(Arrays.asList("user", "assistant"), Arrays.asList(stored.get(0).role, stored.get(1).role));
        assertEquals(reply, stored.get(1).text);
    }

    // Jobs 5 and 6, issue 5: with the service off the first task waits, and runs once it is on.
    @Test public void firstTaskWaitsForTheServiceThenRunsOnResume() {
        MainActivity app = launch(true);
        saveSettings(app, KEY, base);
        AlertDialog command = openCommandDialog(app);
        command.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请先说一件想让我做的事", field(command, "例如：打开设置，把字体调大").getError().toString());
        field(command, "例如：打开设置，把字体调大").setText(FONT_TASK);
        command.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("开启手机控制权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        grantMicrophone(app);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(FONT_TASK, prefs().getString("pending_task_command", null));

        AccessibilityNodeInfo bigger = fontScreens();
        controller.pause().resume();
        waitUntil(() -> visible(app, "事情办好了。"));
        assertTrue(shadowOf(bigger).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertNull(prefs().getString("pending_task_command", null));
        assertEquals(FONT_TASK, messages().get(0).text);
    }

    // Job 5: the summary is shown, stored and spoken.
    @Test public void taskRunsToTheEndAndTellsTheSummary() {
        MainActivity app = ready();
        fontScreens();
        runTask(app, FONT_TASK);
        String summary = text(app, "按「");
        assertEquals("按「" + FONT_TASK + "」点了「设置」，点了「字体」，点了「调大」。", summary);
        assertEquals(summary, messages().get(1).text);
        assertEquals(summary, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    // Job 5: no key keeps the task and opens the settings; a refused key stops the task.
    @Test public void taskWithoutAKeyWaitsAndARefusedKeyStops() {
        MainActivity app = launch(true);
        prefs().edit().putBoolean("task_permission_prompted", true).commit();
        startTask(app, FONT_TASK);
        assertEquals(FONT_TASK, prefs().getString("pending_task_command", null));
        assertTrue(dialogShows("连接设置"));
        saveSettings(app, "sk-wrong", base);
        phone = new StandInPhone();
        phone.turnOn();
        phone.show(StandInPhone.screen(StandInPhone.control("设置")));
        runTask(app, FONT_TASK);
        assertTrue(visible(app, "我先停在这里。"));
        assertTrue(text(app, "API Key").contains("被拒绝"));
        saveSettings(app, KEY, "http://127.0.0.1:1");
        runTask(app, FONT_TASK);
        assertNotNull(text(app, "连不上模型服务"));
    }

    // Job 7
    @Test public void voiceInputAsksForTheMicrophoneThenFillsTheField() {
        MainActivity app = launch(true);
        AlertDialog command = openCommandDialog(app);
        command.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Arrays.asList(shadowOf(app).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        command.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        EditText field = field(command, "例如：打开设置，把字体调大");
        assertEquals("此设备没有可用的语音识别服务，请用键盘输入", field.getError().toString());
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        command.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("打开相册")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("打开相册", field.getText().toString());
    }

    // Job 8
    @Test public void pauseStopsTheRunAndKeepsItsText() throws Exception {
        MainActivity app = ready();
        CountDownLatch release = blockedRun(app);
        tap(app, "暂停");
        assertTrue(visible(app, "已经暂停了。"));
        endBlockedRun(release);
        assertTrue(visible(app, "已经暂停了。"));
        assertEquals(1, messages().size());
    }

    // Job 9
    @Test public void stepsListTheExecutionLog() {
        MainActivity app = ready();
        fontScreens();
        runTask(app, FONT_TASK);
        tap(app, "查看步骤");
        assertTrue(dialogShows("第 1 步：点击「设置」\n第 2 步：点击「字体」\n第 3 步：点击「调大」"));
    }

    // Job 10
    @Test public void takeoverPausesAndHandsThePhoneOver() throws Exception {
        MainActivity app = ready();
        CountDownLatch release = blockedRun(app);
        tap(app, "接管手机");
        endBlockedRun(release);
        assertTrue(visible(app, "已经交给你操作。"));
        assertTrue(visible(app, "需要我时，再点“继续说”"));
    }

    // Job 11
    @Test public void agentBubbleShowsTheWholeConversationAndTheLog() {
        MainActivity app = ready();
        fontScreens();
        runTask(app, FONT_TASK);
        tap((View) find(app.getWindow().getDecorView(), "事情办好了。").getParent());
        assertTrue(dialogShows("你：\n" + FONT_TASK + "\n\n帮老师：\n按「" + FONT_TASK + "」点了「设置」，点了「字体」，点了「调大」。\n\n执行记录：\n第 1 步：点击「设置」"));
    }

    // Job 12, issue 3: new, history, clear.
    @Test public void historyListsConversationsAndClearEmptiesIt() {
        ConversationStore store = new ConversationStore(context());
        store.append(store.ensureSession(), "user", "打开相册");
        MainActivity first = launch(true);
        saveSettings(first, KEY, base);
        settingsItem(first, "新建对话");
        assertTrue(visible(first, "你还没有开始任务"));
        tap(first, "开始一个新对话");
        waitUntil(() -> text(first, "你问的是") != null);
        controller.destroy();
        MainActivity app = launch(true);
        assertTrue(visible(app, "你好，帮老师，你可以做什么？"));
        settingsItem(app, "历史对话");
        assertArrayEquals(new String[]{"你好，帮老师，你可以做什么？", "打开相册"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(visible(app, "打开相册"));
        settingsItem(app, "清空本地历史");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(app, "你还没有开始任务"));
        settingsItem(app, "历史对话");
        assertEquals("还没有保存的对话。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Job 12, issue 8: a conversation picked during a run does not get the run's summary.
    @Test public void summaryStaysInTheTasksConversationWhenAnotherIsPicked() throws Exception {
        ConversationStore store = new ConversationStore(context());
        String earlier = store.ensureSession();
        store.append(earlier, "user", "打开相册");
        MainActivity app = ready();
        settingsItem(app, "新建对话");
        String task = store.ensureSession();
        CountDownLatch release = blockedRun(app);
        settingsItem(app, "历史对话");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        release.countDown();
        waitUntil(() -> store.getMessages(task).size() == 2);
        assertEquals(1, store.getMessages(earlier).size());
    }

    // Job 12, issue 4: the key is kept encrypted across starts, and an empty key clears it.
    @Test public void apiKeyIsKeptEncryptedAndClearedByAnEmptyKey() {
        MainActivity app = launch(true);
        saveSettings(app, KEY, "");
        controller.destroy();
        app = launch(true);
        settingsItem(app, "API 连接设置");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(KEY, field(settings, "DeepSeek API Key（加密保存在本机）").getText().toString());
        assertEquals("https://api.deepseek.com", field(settings, "API 地址").getText().toString());
        String stored = context().getSharedPreferences("secret_store", 0).getAll().toString();
        assertFalse(stored.contains(KEY));
        assertFalse(prefs().getAll().toString().contains(KEY));
        saveSettings(app, "", base);
        controller.destroy();
        app = launch(true);
        ShadowDialog.reset();
        tap(app, "开始一个新对话");
        assertTrue(dialogShows("连接设置"));
    }

    // Job 12: speech, phone control, privacy policy, help.
    @Test public void settingsMenuItems() {
        MainActivity app = launch(true);
        settingsItem(app, "语音播报：开");
        assertFalse(prefs().getBoolean("speak", true));
        assertTrue(Arrays.asList(settingsItems(app)).contains("语音播报：关"));
        settingsItem(app, "手机控制权限");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        settingsItem(app, "隐私政策");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "帮老师隐私政策"));
        settingsItem(app, "使用帮助");
        assertEquals("怎么使用帮老师", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone = new StandInPhone();
        phone.turnOn();
        settingsItem(app, "API 连接设置");
        assertTrue(dialogShows("手机控制权限已开启"));
    }

    // Job 13: text, back and home on the phone's screen; the service reports when it is off.
    @Test public void serviceTypesTextAndGoesBackAndHome() {
        MainActivity app = ready();
        AccessibilityNodeInfo search = StandInPhone.control("?搜索框");
        phone.show(StandInPhone.screen(search));
        runTask(app, "在搜索框输入天气，然后返回主页");
        assertEquals("天气", search.getText().toString());
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(BangAccessibilityService.current()).getGlobalActionsPerformed());
        phone.turnOff();
        phone = null;
        assertFalse(BangAccessibilityService.isConnected());
    }

    // Job 13: the service turned off during a run ends it.
    @Test public void serviceTurnedOffDuringARunStopsIt() throws Exception {
        MainActivity app = ready();
        CountDownLatch release = blockedRun(app);
        phone.turnOff();
        phone = null;
        release.countDown();
        waitUntil(() -> visible(app, "我先停在这里。"));
        assertEquals("手机控制权限已经关闭，我停在了第 2 步。", messages().get(1).text);
    }

    // ConversationStore: the context for the model keeps the latest turns within the limit.
    @Test public void recentContextKeepsTheLatestTurnsWithinTheLimit() {
        ConversationStore store = new ConversationStore(context());
        String session = store.newSession();
        store.append(session, "user", "第一句话");
        store.append(session, "assistant", "第二句");
        store.append(session, "user", "第三句");
        assertEquals("帮老师：第二句\n用户：第三句\n", store.recentContext(session, 15));
        assertEquals("", store.recentContext(store.newSession(), 100));
    }

    private MainActivity launch(boolean policySeen) {
        if (policySeen) prefs().edit().putBoolean("privacy_policy_seen", true).putString("privacy_policy_version", "2026-09-history-v1").putBoolean("onboarding_seen", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Launched, with a key, the permissions asked once and the service on. */
    private MainActivity ready() {
        MainActivity app = launch(true);
        prefs().edit().putBoolean("task_permission_prompted", true).commit();
        saveSettings(app, KEY, base);
        phone = new StandInPhone();
        phone.turnOn();
        return app;
    }

    /** Home → 设置 → 字体 → 调大; returns the 调大 control. */
    private AccessibilityNodeInfo fontScreens() {
        if (phone == null) { phone = new StandInPhone(); phone.turnOn(); }
        AccessibilityNodeInfo settings = StandInPhone.control("设置"), font = StandInPhone.control("字体"), bigger = StandInPhone.control("调大");
        phone.opens(settings, StandInPhone.screen(StandInPhone.control("显示"), font));
        phone.opens(font, StandInPhone.screen(StandInPhone.control("调小"), bigger));
        phone.show(StandInPhone.screen(StandInPhone.control("相册"), settings));
        return bigger;
    }

    /** A run whose first click waits for the returned latch. */
    private CountDownLatch blockedRun(MainActivity app) throws InterruptedException {
        CountDownLatch clicked = new CountDownLatch(1), release = new CountDownLatch(1);
        AccessibilityNodeInfo settings = StandInPhone.control("设置");
        shadowOf(settings).setOnPerformActionListener((action, args) -> {
            clicked.countDown();
            try { return release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { return false; }
        });
        phone.show(StandInPhone.screen(settings));
        startTask(app, FONT_TASK);
        assertTrue(clicked.await(5, TimeUnit.SECONDS));
        return release;
    }

    private void endBlockedRun(CountDownLatch release) throws InterruptedException {
        release.countDown();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, messages().size());
    }

    private void runTask(MainActivity app, String task) {
        startTask(app, task);
        waitUntil(() -> visible(app, "•　继续说"));
    }

    private void startTask(MainActivity app, String task) {
        AlertDialog command = openCommandDialog(app);
        field(command, "例如：打开设置，把字体调大").setText(task);
        command.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog openCommandDialog(MainActivity app) {
        tap(app, "•　继续说");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void grantMicrophone(MainActivity app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
    }

    /** 设置 → API 连接设置, typed in and saved. */
    private void saveSettings(MainActivity app, String key, String url) {
        settingsItem(app, "API 连接设置");
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        field(settings, "DeepSeek API Key（加密保存在本机）").setText(key);
        field(settings, "API 地址").setText(url);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void settingsItem(MainActivity app, String item) {
        int index = Arrays.asList(settingsItems(app)).indexOf(item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private CharSequence[] settingsItems(MainActivity app) {
        tap(app, "设置");
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private List<ConversationStore.Message> messages() {
        ConversationStore store = new ConversationStore(context());
        return store.getMessages(store.ensureSession());
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        for (View v : views(dialog.getWindow().getDecorView())) if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        return false;
    }

    private static void tap(MainActivity app, String text) { tap(find(app.getWindow().getDecorView(), text)); }
    private static void tap(Dialog dialog, String text) { tap(find(dialog.getWindow().getDecorView(), text)); }
    private static void tap(View view) { view.performClick(); ShadowLooper.idleMainLooper(); }

    private static boolean visible(MainActivity app, String text) {
        View view = find(app.getWindow().getDecorView(), text);
        return view != null && view.isShown();
    }

    /** The shown text that starts so, or null. */
    private static String text(MainActivity app, String start) {
        for (View v : views(app.getWindow().getDecorView())) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start)) return ((TextView) v).getText().toString();
        return null;
    }

    private static EditText field(Dialog dialog, String hint) {
        for (View v : views(dialog.getWindow().getDecorView())) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        throw new AssertionError("no field " + hint);
    }

    /** The view that shows this text or is described so. */
    private static View find(View root, String text) {
        for (View v : views(root)) if (text.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    /** The view and all below it. */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    private static SharedPreferences prefs() { return context().getSharedPreferences("bang_agent", 0); }
    private static Context context() { return RuntimeEnvironment.getApplication(); }
}
