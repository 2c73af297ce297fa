/*
 * Runs the assistant's single screen: it builds a fixed-proportion layout in code, restores the
 * current session from ConversationStore, and turns typed or spoken commands into AgentEngine runs
 * whose log lines and summary show in the agent bubble. Before a task can run it passes a chain of
 * gates: an API key, a one-time permission explanation, the microphone permission, and a connected
 * BangAccessibilityService. The command waiting on those gates is kept in pendingFirstTaskCommand
 * and mirrored into preferences, so onResume can pick it up again after a trip to system settings.
 * ReferenceLayout positions every view from design-grid specs, and updateConversationBubbleSizes
 * edits two of those specs to resize the bubbles.
 */
package com.nornedex.agent;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Checked against the stored privacy_policy_version in onCreate. Changing this value makes the
     * policy dialog appear again, even for users who accepted under an earlier value.
     */
    private static final String PRIVACY_POLICY_VERSION = "2026-09-history-v1";
    /**
     * Request code for the microphone permission. Both the first-task chain and startVoice use it,
     * so any grant result continues into openAccessibilityForFirstTaskIfNeeded. That method
     * returns at once when no command is pending.
     */
    private static final int RECORD_AUDIO = 44;

    private SharedPreferences prefs;
    private AgentEngine engine;
    private TextToSpeech tts;
    private SpeechRecognizer recognizer;

    private final int ink = Color.rgb(48, 39, 70);
    private final int muted = Color.rgb(112, 97, 139);
    private final int purple = Color.rgb(110, 73, 162);
    private final int lavender = Color.rgb(244, 237, 255);
    private final int userBubble = Color.rgb(218, 198, 247);

    private ScrollView mainPage;
    private AnimatedOrbView orbView;
    private EditText pendingCommand;
    private TextView userMessage;
    private TextView agentMessage;
    private TextView agentSubtext;
    private FrameLayout emptyStatePanel;
    private Button continueButton;
    private LinearLayout agentBubble;
    /**
     * These are the same float arrays held in ReferenceLayout.specs, not copies. Writing index 3,
     * the design height, changes the size used on the next measure pass.
     */
    private float[] agentBubbleSpec;
    private float[] userBubbleSpec;
    /**
     * Loaded from SecretStore in onCreate and cleared in onDestroy. An empty value sends
     * startAgent and startIntroConversation to the settings dialog instead of running.
     */
    private String runtimeApiKey = "";
    private String baseUrl;
    private String model;
    private ConversationStore conversationStore;
    private String sessionId;
    /**
     * The command still waiting on a gate. It is mirrored to the pending_task_command preference
     * so it survives leaving for system settings or the activity being recreated.
     */
    private String pendingFirstTaskCommand;
    /**
     * True once the user has been sent to accessibility settings for the pending command. onResume
     * uses it to show the still-waiting message while the service is not yet connected.
     */
    private boolean awaitingAccessibilityForFirstTask;
    /**
     * Newline-separated engine log lines for the latest task started in this activity. It is reset
     * at every task or intro start and read by the steps and full-conversation dialogs.
     */
    private final StringBuilder logBuffer = new StringBuilder();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Window window = getWindow();
        window.setStatusBarColor(lavender);
        window.setNavigationBarColor(lavender);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Every setting and pending-task flag in this class lives in this one preferences file.
        prefs = getSharedPreferences("bang_agent", MODE_PRIVATE);
        conversationStore = new ConversationStore(this);
        // The session id taken here is used by every append and read until history selection, a
        // new conversation or clearing history replaces it.
        sessionId = conversationStore.ensureSession();
        // Restored before the UI is built, so a task the user was granting permissions for is not
        // lost when the activity is recreated.
        pendingFirstTaskCommand = prefs.getString("pending_task_command", null);
        awaitingAccessibilityForFirstTask = prefs.getBoolean("pending_task_waiting", false);
        runtimeApiKey = SecretStore.load(this);
        baseUrl = prefs.getString("base", "https://api.deepseek.com");
        model = prefs.getString("model", "deepseek-flash");
        // The language is set from the init callback, whatever status it reports.
        tts = new TextToSpeech(this, status -> { if (tts != null) tts.setLanguage(Locale.SIMPLIFIED_CHINESE); });
        // buildUi must come first, because loadLatestConversation writes into the views it
        // creates.
        buildUi();
        loadLatestConversation();
        // The policy dialog comes first when it was never accepted or was accepted under another
        // version. Onboarding is then reached through maybeShowOnboarding when that dialog closes.
        // Either dialog is posted 320 ms later rather than shown from inside onCreate.
        if (!prefs.getBoolean("privacy_policy_seen", false) || !PRIVACY_POLICY_VERSION.equals(prefs.getString("privacy_policy_version", ""))) {
            new Handler().postDelayed(this::showPrivacyPolicyDialog, 320);
        } else if (!prefs.getBoolean("onboarding_seen", false)) {
            new Handler().postDelayed(this::showOnboardingDialog, 320);
        }
    }

    /**
     * Every place call gives design-grid x, y, width, height and a text size. The order of the
     * calls becomes the child order that ReferenceLayout.onMeasure pairs with its specs.
     */
    private void buildUi() {
        ReferenceLayout root = new ReferenceLayout();
        GradientDrawable page = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(232,218,255), Color.rgb(240,232,255), Color.rgb(240,233,255)});
        root.setBackground(page);
        orbView = new AnimatedOrbView();
        orbView.setElevation(dp(5));
        orbView.setContentDescription("点我打招呼");
        // Cancelling first stops rapid taps from stacking animations. The orb squashes and tilts
        // for 150 ms, then springs back over 350 ms.
        orbView.setOnClickListener(v -> {
            orbView.animate().cancel();
            orbView.animate().rotation(-12f).scaleX(1.12f).scaleY(0.92f).setDuration(150)
                .withEndAction(() -> orbView.animate().rotation(0f).scaleX(1f).scaleY(1f).setDuration(350).start()).start();
        });
        // Placed first on purpose. onMeasure forces child index 0 to be square using its scaled
        // width, so any other view placed first would be distorted instead.
        root.place(orbView, 119, 34, 78, 78, 25);
        TextView greeting = label("我在呢，阿明", 12, ink, true); greeting.setGravity(Gravity.CENTER);
        root.place(greeting, 70, 119, 176, 22, 12);
        emptyStatePanel = new FrameLayout(this);
        emptyStatePanel.setBackground(round(Color.argb(238,255,255,255), 18));
        emptyStatePanel.setElevation(dp(2));
        emptyStatePanel.setContentDescription("开始一个新对话");
        emptyStatePanel.setClickable(true);
        // Tapping the empty panel starts the fixed intro exchange rather than opening the command
        // dialog.
        emptyStatePanel.setOnClickListener(v -> startIntroConversation());
        LinearLayout emptyContent = column();
        emptyContent.setGravity(Gravity.CENTER_HORIZONTAL);
        EmptyStateIconView emptyIcon = new EmptyStateIconView();
        emptyContent.addView(emptyIcon, new LinearLayout.LayoutParams(dp(84), dp(78)));
        TextView emptyTitle = label("你还没有开始任务", 14, ink, true); emptyTitle.setGravity(Gravity.CENTER);
        emptyContent.addView(emptyTitle, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
        TextView emptyHint = label("点继续说，告诉我想做什么", 11, muted, false); emptyHint.setGravity(Gravity.CENTER);
        emptyContent.addView(emptyHint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(27)));
        FrameLayout.LayoutParams emptyContentParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        emptyContentParams.topMargin = -dp(2);
        emptyStatePanel.addView(emptyContent, emptyContentParams);
        // A text size of 0 makes ReferenceLayout leave text sizing alone for this child.
        root.place(emptyStatePanel, 12, 160, 292, 232, 0);
        userMessage = label("", 10, ink, false);
        // The background must stay a GradientDrawable, because onMeasure casts it to set
        // per-corner radii. The returned spec is kept so its height can change with the message
        // length.
        userMessage.setBackground(round(Color.rgb(218,198,250), 14)); userBubbleSpec = root.place(userMessage, 53, 167, 242, 37, 10);
        userMessage.setPadding(dp(14), 0, dp(8), 0); userMessage.setVisibility(View.INVISIBLE);
        agentBubble = column(); agentBubble.setPadding(dp(13), dp(9), dp(13), dp(8));
        // round returns a GradientDrawable, which onMeasure needs for its cast when it shapes the
        // bubble's tail corner.
        agentBubble.setBackground(round(Color.WHITE, 14)); agentBubble.setClickable(true);
        agentBubble.setOnClickListener(v -> showFullResponseDialog());
        // A size of 0 leaves the bubble's two labels at their sp sizes rather than scaling them
        // with the screen width.
        agentBubbleSpec = root.place(agentBubble, 21, 213, 241, 54, 0);
        // Placeholder texts. The bubble stays invisible until loadLatestConversation or a task
        // replaces them.
        agentMessage = label("可以，我先找到那张照片。", 10, ink, true); agentSubtext = label("正在打开相册 · 还没有发送", 8, muted, false);
        agentMessage.setSingleLine(false); agentMessage.setMaxLines(3);
        agentSubtext.setSingleLine(false);
        // The subtext may wrap to 12 lines and ends with an ellipsis. Its pixel height is set
        // separately in updateConversationBubbleSizes.
        agentSubtext.setMaxLines(12);
        agentSubtext.setEllipsize(TextUtils.TruncateAt.END);
        // Both labels start 20 dp tall. Only the subtext height is later enlarged.
        agentBubble.addView(agentMessage, new LinearLayout.LayoutParams(MATCH_PARENT, dp(20)));
        agentBubble.addView(agentSubtext, new LinearLayout.LayoutParams(MATCH_PARENT, dp(20)));
        agentBubble.setVisibility(View.INVISIBLE);
        root.place(new WaveformView(), 119, 410, 78, 43, 0);
        // Padding and minimum heights are zeroed so the label fits the 39-unit design height.
        continueButton = mainButton("•　继续说"); continueButton.setPadding(0,0,0,0); continueButton.setMinHeight(0); continueButton.setMinimumHeight(0);
        continueButton.setOnClickListener(v -> showCommandDialog());
        root.place(continueButton, 21, 459, 274, 39, 11);
        Button pause = textButton("暂停", 8); pause.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); pause.setPadding(0,0,0,0);
        pause.setOnClickListener(v -> pauseAgent()); root.place(pause, 21, 515, 48, 30, 8);
        Button steps = textButton("查看步骤", 8); steps.setOnClickListener(v -> showStepsDialog()); root.place(steps, 85, 515, 65, 30, 8);
        Button takeover = textButton("接管手机", 8); takeover.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Takeover calls pauseAgent and then overwrites its message. The handover text appears
        // even when no engine was running and pauseAgent did nothing.
        takeover.setPadding(0,0,0,0); takeover.setOnClickListener(v -> {
            pauseAgent(); agentMessage.setText("已经交给你操作。"); agentSubtext.setText("需要我时，再点“继续说”");
        }); root.place(takeover, 167, 515, 65, 30, 8);
        Button settings = textButton("设置", 8); settings.setOnClickListener(v -> showAppSettings());
        root.place(settings, 250, 515, 45, 30, 8);
        setContentView(root);
    }

    /**
     * An empty session shows the empty-state panel. Otherwise a single forward scan keeps the last
     * user and last assistant text, with later messages overwriting earlier ones. For example,
     * user A, assistant B, user C gives a user bubble of C and a subtext of B.
     */
    private void loadLatestConversation() {
        List<ConversationStore.Message> messages = conversationStore.getMessages(sessionId);
        if (messages.isEmpty()) {
            emptyStatePanel.setVisibility(View.VISIBLE);
            userMessage.setVisibility(View.INVISIBLE);
            agentBubble.setVisibility(View.INVISIBLE);
            return;
        }
        String lastUser = "";
        String lastAssistant = "";
        for (ConversationStore.Message message : messages) {
            if ("user".equals(message.role)) lastUser = message.text;
            if ("assistant".equals(message.role)) lastAssistant = message.text;
        }
        emptyStatePanel.setVisibility(View.GONE);
        if (!lastUser.isEmpty()) {
            userMessage.setText(lastUser);
            userMessage.setVisibility(View.VISIBLE);
        }
        // The headline is always the assistant name. The actual last reply goes in the subtext,
        // with a waiting hint when there is none.
        agentMessage.setText("帮老师");
        agentSubtext.setText(lastAssistant.isEmpty() ? "等待你的下一句话" : lastAssistant);
        agentBubble.setVisibility(View.VISIBLE);
        // Sizes come from the text actually shown, so the fallback hint is measured when there is
        // no assistant reply.
        updateConversationBubbleSizes(lastUser, agentSubtext.getText().toString());
    }

    private void startNewConversation() {
        // Stops a running engine before switching. A task started earlier still appends its reply
        // to the session id it captured, not to this new one.
        pauseAgent(); sessionId = conversationStore.newSession(); pendingFirstTaskCommand = null;
        prefs.edit().remove("pending_task_command").apply();
        emptyStatePanel.setVisibility(View.VISIBLE); userMessage.setText(""); userMessage.setVisibility(View.INVISIBLE);
        agentBubble.setVisibility(View.INVISIBLE);
        continueButton.setText("•　继续说"); continueButton.setEnabled(true); setOrbState(AnimatedOrbView.STATE_IDLE);
    }

    private void showClearHistoryDialog() {
        new AlertDialog.Builder(this).setTitle("清空本地历史？")
            .setMessage("这会删除本机保存的对话和任务记录，无法恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空", (d, w) -> { conversationStore.clearAll(); startNewConversation(); }).show();
    }

    private void showHistoryDialog() {
        List<ConversationStore.Session> sessions = conversationStore.getSessions();
        if (sessions.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("历史对话").setMessage("还没有保存的对话。")
                .setPositiveButton("知道了", null).show(); return;
        }
        // One label per session: newlines are flattened, the text trimmed, and anything over 28
        // characters cut to 28 plus an ellipsis. A null or blank preview gets the default title.
        String[] labels = new String[sessions.size()];
        for (int i = 0; i < sessions.size(); i++) {
            String preview = sessions.get(i).preview == null ? "未命名对话" : sessions.get(i).preview.replace('\n', ' ').trim();
            if (preview.length() > 28) preview = preview.substring(0, 28) + "…";
            labels[i] = preview.isEmpty() ? "未命名对话" : preview;
        }
        new AlertDialog.Builder(this).setTitle("历史对话")
            .setItems(labels, (dialog, which) -> {
                // The which index lines up with sessions because labels was filled in the same
                // order. selectSession records the choice before the screen is redrawn.
                sessionId = sessions.get(which).id;
                conversationStore.selectSession(sessionId);
                loadLatestConversation();
            }).setNegativeButton("关闭", null).show();
    }

    private void showAppSettings() {
        new AlertDialog.Builder(this).setTitle("设置")
            .setItems(new String[]{"新建对话", "历史对话", "API 连接设置", "语音播报：" + (prefs.getBoolean("speak", true) ? "开" : "关"), "手机控制权限", "隐私政策", "清空本地历史", "使用帮助"}, (d, i) -> {
                if (i == 0) startNewConversation();
                if (i == 1) showHistoryDialog();
                if (i == 2) showSettingsDialog();
                if (i == 3) {
                    // Flipping the flag also stops any announcement in progress, so turning speech
                    // off silences it at once.
                    prefs.edit().putBoolean("speak", !prefs.getBoolean("speak", true)).apply();
                    if (tts != null) tts.stop();
                }
                if (i == 4) startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                if (i == 5) showPrivacyPolicyDialog();
                if (i == 6) showClearHistoryDialog();
                if (i == 7) showOnboardingDialog();
            }).setNegativeButton("关闭", null).show();
    }

    private void startIntroConversation() {
        // Ignored while a task runs. Without a key it opens the settings dialog instead of sending
        // anything.
        if (engine != null && engine.isRunning()) return;
        if (runtimeApiKey.isEmpty()) { showSettingsDialog(); return; }
        String introPrompt = "你好，帮老师，你可以做什么？";
        // Context is read before the prompt is appended, so it holds earlier messages only.
        // introSessionId is captured so the reply lands in the session that asked, even if the
        // user switches sessions meanwhile.
        String memory = conversationStore.recentContext(sessionId, 5000), introSessionId = sessionId;
        emptyStatePanel.setVisibility(View.GONE);
        conversationStore.append(sessionId, "user", introPrompt);
        userMessage.setText(introPrompt); userMessage.setVisibility(View.VISIBLE);
        agentBubble.setVisibility(View.VISIBLE); agentMessage.setText("正在了解你的手机…"); agentSubtext.setText("");
        continueButton.setEnabled(false); setOrbState(AnimatedOrbView.STATE_WORKING); logBuffer.setLength(0);
        // The command is read back from userMessage, which was just set to the intro prompt. onLog
        // is empty, so an intro leaves no step log.
        engine = new AgentEngine(userMessage.getText().toString(), runtimeApiKey, baseUrl, model, memory, new AgentEngine.Listener() {
            @Override public void onLog(String line) { }
            @Override public void onFinished(boolean ok, String summary) {
                // Engine callbacks touch views only inside runOnUiThread.
                runOnUiThread(() -> {
                    agentMessage.setText("帮老师"); agentSubtext.setText(summary);
                    conversationStore.append(introSessionId, "assistant", summary); updateConversationBubbleSizes(userMessage.getText().toString(), summary);
                    continueButton.setEnabled(true); setOrbState(AnimatedOrbView.STATE_IDLE);
                    if (tts != null && prefs.getBoolean("speak", true)) tts.speak(summary, TextToSpeech.QUEUE_FLUSH, null, "intro");
                });
            }
        });
        engine.startIntro();
    }

    /**
     * Close, later and accept each call maybeShowOnboarding, but only accept stores the seen flag
     * and version. Closing or deferring therefore brings the policy back on the next onCreate.
     */
    private void showPrivacyPolicyDialog() {
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = column(); card.setPadding(dp(20), dp(18), dp(20), dp(16));
        card.setBackground(round(Color.WHITE, 24)); card.setElevation(dp(8));
        LinearLayout header = row();
        TextView title = label("帮老师隐私政策", 19, ink, true); header.addView(title, new LinearLayout.LayoutParams(0, dp(42), 1));
        Button close = textButton("×", 24); close.setTextColor(muted); close.setContentDescription("关闭隐私政策");
        close.setOnClickListener(v -> { dialog.dismiss(); maybeShowOnboarding(); });
        header.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42))); card.addView(header);
        TextView hint = label("请花一点时间了解数据和权限如何使用", 12, muted, false);
        card.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        TextView message = label(privacyPolicyText(), 13, ink, false);
        message.setGravity(Gravity.TOP); message.setPadding(dp(2), dp(8), dp(4), dp(10));
        scroll.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A fixed 330 dp scroll area keeps the action row on screen however long the text is.
        card.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, dp(330)));
        LinearLayout actions = row();
        Button later = outlineButton("稍后查看"); later.setTextSize(13);
        later.setOnClickListener(v -> { dialog.dismiss(); maybeShowOnboarding(); });
        actions.addView(later, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button accept = mainButton("我已阅读并继续"); accept.setTextSize(13);
        accept.setOnClickListener(v -> {
            prefs.edit().putBoolean("privacy_policy_seen", true).putString("privacy_policy_version", PRIVACY_POLICY_VERSION).apply();
            dialog.dismiss(); maybeShowOnboarding();
        });
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(0, dp(48), 1); acceptParams.leftMargin = dp(8); actions.addView(accept, acceptParams);
        card.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        // Outside taps are ignored, so the card is left through its buttons, each of which chains
        // onboarding.
        dialog.setContentView(card); dialog.setCanceledOnTouchOutside(false); dialog.show();
        // Window attributes are changed after show. The width is the screen width minus 32 dp, and
        // a transparent window background lets the card's rounded corners show over a 0.30 dim.
        Window window = dialog.getWindow(); if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); WindowManager.LayoutParams params = window.getAttributes();
            params.width = getResources().getDisplayMetrics().widthPixels - dp(32); params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.dimAmount = .30f; window.setAttributes(params); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Fixed text shown by the policy dialog. Editing it without changing PRIVACY_POLICY_VERSION
     * will not prompt users who already accepted.
     */
    private String privacyPolicyText() {
        return "最后更新：2026年9月\n\n"
            + "帮老师是一款由用户主动配置的手机控制助手。我们尽量只收集完成任务所需的信息。\n\n"
            + "一、我们会处理什么\n"
            + "• 你主动输入或说出的任务内容，用于理解和执行指令。\n"
            + "• 在执行手机任务时读取的无障碍控件信息，用于判断当前界面和选择下一步操作。\n"
            + "• 语音输入由 Android 系统语音服务处理；帮老师不会在后台持续录音。\n"
            + "• 对话、任务结果和必要的执行记录保存在本机，用于下次进入时恢复上下文；可在设置中清空。\n"
            + "• DeepSeek API Key 只用于向你配置的接口发起请求，并使用 Android Keystore 加密保存在本机，不写入日志。\n\n"
            + "二、数据如何使用\n"
            + "任务内容和必要的界面信息只在你主动开始任务时使用。当前版本不上传相册、通讯录或整张屏幕截图，也不接入广告追踪。发送给模型的控件树只用于当前任务推理。\n\n"
            + "三、你的控制权\n"
            + "你可以在系统设置中随时关闭麦克风或无障碍权限，也可以在帮老师的连接设置中修改或清除 API Key，或清空本地历史。涉及支付、转账、删除数据、发送消息和修改密码等高影响操作，需要你自行接管确认。\n\n"
            + "四、联系我们\n"
            + "如果你发现隐私或安全问题，请通过本项目提供的联系方式反馈。隐私政策更新后会在 APP 内提示。";
    }

    private void maybeShowOnboarding() {
        // Does nothing once onboarding_seen is set. Otherwise onboarding follows 180 ms after the
        // previous dialog closes.
        if (!prefs.getBoolean("onboarding_seen", false)) new Handler().postDelayed(this::showOnboardingDialog, 180);
    }

    private void showFirstTaskPermissionDialog(String command) {
        // Saving with pending_task_waiting false marks the command as waiting for this dialog's
        // answer. onResume shows that state while task_permission_prompted is still unset. commit
        // writes synchronously, unlike the apply calls elsewhere.
        pendingFirstTaskCommand = command;
        prefs.edit().putString("pending_task_command", command).putBoolean("pending_task_waiting", false).commit();
        TextView message = label(
            "为了让帮老师更好地操控手机，需要你主动开启以下权限：\n\n"
                + "• 麦克风：用于你说出任务和语音交流。\n"
                + "• 无障碍服务：用于读取当前界面、点击按钮、输入文字和返回主页。\n\n"
                + "权限只在你开启相关功能时使用，可以随时在系统设置中关闭。帮老师不会在后台录音，也不会自动执行支付、转账、删除数据或发送消息。",
            14, ink, false);
        message.setPadding(dp(20),dp(2),dp(20),dp(4));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("开启手机控制权限").setView(message)
            .setNegativeButton("暂时不用", (d,w) -> {
                prefs.edit().putBoolean("task_permission_prompted", true).apply();
                conversationStore.append(sessionId, "user", command);
                conversationStore.append(sessionId, "assistant", "权限尚未开启，暂时没有执行这条请求。你可以在设置中开启手机控制权限后再试。");
                pendingFirstTaskCommand=null; prefs.edit().remove("pending_task_command").remove("pending_task_waiting").apply();
                if (emptyStatePanel!=null) emptyStatePanel.setVisibility(View.GONE);
                userMessage.setText(command); userMessage.setVisibility(View.VISIBLE);
                agentMessage.setText("可以先和我聊聊。"); agentSubtext.setText("需要手机操作时，再到连接设置开启权限");
                agentBubble.setVisibility(View.VISIBLE); updateConversationBubbleSizes(command, agentSubtext.getText().toString());
            })
            .setPositiveButton("允许并继续", null).create();
        // getButton only returns the button once the dialog is shown, so the positive handler is
        // attached here. It dismisses the dialog itself before continuing the chain.
        dialog.setOnShowListener(d -> {
            styleDialog(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                prefs.edit().putBoolean("task_permission_prompted", true).apply(); dialog.dismiss(); continueFirstTaskAfterPermission();
            });
        }); dialog.show();
    }

    /**
     * First link of the chain. If the microphone is not granted, it asks and waits for
     * onRequestPermissionsResult, which moves on to accessibility whatever the user chose.
     */
    private void continueFirstTaskAfterPermission() {
        if (pendingFirstTaskCommand == null || pendingFirstTaskCommand.trim().isEmpty()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
        else openAccessibilityForFirstTaskIfNeeded();
    }

    private void openAccessibilityForFirstTaskIfNeeded() {
        if (pendingFirstTaskCommand == null || pendingFirstTaskCommand.trim().isEmpty()) return;
        // If the service is not connected, the command is persisted with the waiting flag and
        // accessibility settings open. onResume resumes from there.
        if (!BangAccessibilityService.isConnected()) {
            awaitingAccessibilityForFirstTask = true;
            prefs.edit().putString("pending_task_command", pendingFirstTaskCommand).putBoolean("pending_task_waiting", true).commit();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return;
        }
        // The pending command is consumed before startAgent runs, and startAgent re-checks the
        // key, the prompt flag and the accessibility connection.
        String command = pendingFirstTaskCommand; pendingFirstTaskCommand = null;
        prefs.edit().remove("pending_task_command").remove("pending_task_waiting").apply();
        startAgent(command);
    }

    private void showCommandDialog() {
        // Kept in a field so the speech-recognition callbacks can write the recognized text into
        // it.
        pendingCommand = field("例如：打开设置，把字体调大"); pendingCommand.setMinHeight(dp(58)); pendingCommand.setSingleLine(false);
        LinearLayout c = dialogContent(); c.addView(label("想让我做什么？", 18, ink, true), margin(MATCH_PARENT, WRAP_CONTENT, 0,0,12));
        c.addView(pendingCommand, new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)));
        AlertDialog d = new AlertDialog.Builder(this).setView(c).setNegativeButton("取消", null)
            .setNeutralButton("语音输入", null).setPositiveButton("开始执行", null).create();
        d.setOnShowListener(x -> {
            styleDialog(d);
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> startVoice());
            // Attached after show so an empty command can show an error and keep the dialog open;
            // builder button listeners would dismiss it automatically.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String command = pendingCommand.getText().toString().trim();
                if (command.isEmpty()) { pendingCommand.setError("请先说一件想让我做的事"); return; }
                d.dismiss(); startAgent(command);
            });
        }); d.show();
    }

    private void showOnboardingDialog() {
        TextView message = label("第一次使用时，按这三步就可以：\n\n"
            + "1. 点“继续说”，输入或说出想做的事。\n"
            + "2. 帮老师会观察手机并一步步执行。\n"
            + "3. 随时可以暂停、查看步骤，或接管手机。\n\n"
            + "点击底部设置，可以打开 API 连接设置。API Key 只需首次填写，之后会在本机安全保存。",
            14, ink, false); message.setPadding(dp(22),dp(4),dp(22),dp(8));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("怎么使用帮老师").setView(message)
            .setPositiveButton("知道了，开始使用", (d,w)->prefs.edit().putBoolean("onboarding_seen", true).apply()).create();
        dialog.setOnShowListener(x -> styleDialog(dialog)); dialog.show();
    }

    private void showFullResponseDialog() {
        StringBuilder transcript = new StringBuilder();
        // Every stored message is labelled by role, and any role other than assistant is shown as
        // the user. Empty sessions fall back to the text currently in the bubble.
        for (ConversationStore.Message message : conversationStore.getMessages(sessionId)) {
            if (transcript.length() > 0) transcript.append("\n\n");
            transcript.append("assistant".equals(message.role) ? "帮老师：\n" : "你：\n").append(message.text);
        }
        if (transcript.length() == 0) transcript.append(agentMessage==null?"":agentMessage.getText().toString()).append(agentSubtext==null||agentSubtext.getText().toString().isEmpty()?"":"\n"+agentSubtext.getText().toString());
        // The log belongs to the latest task run in this activity, even after another session has
        // been selected.
        if (logBuffer.length()>0) transcript.append("\n\n执行记录：\n").append(logBuffer);
        TextView text=label(transcript.toString(),14,ink,false); text.setPadding(dp(18),dp(8),dp(18),dp(18));
        ScrollView scroll=new ScrollView(this); scroll.addView(text);
        AlertDialog d=new AlertDialog.Builder(this).setTitle("完整对话").setView(scroll).setPositiveButton("知道了",null).create();
        d.setOnShowListener(x->styleDialog(d)); d.show();
    }

    private void showSettingsDialog() {
        // Password input keeps the key masked. With saveEnabled off the view does not put its text
        // into saved instance state, and autofill is excluded for it.
        EditText key = field("DeepSeek API Key（加密保存在本机）"); key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setSaveEnabled(false); key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); key.setText(runtimeApiKey);
        EditText base = field("API 地址"); base.setText(baseUrl);
        EditText mdl = field("模型"); mdl.setText(model);
        LinearLayout content = dialogContent(); content.addView(label("连接设置", 18, ink, true), margin(MATCH_PARENT, WRAP_CONTENT, 0,0,12));
        content.addView(key,margin(MATCH_PARENT,dp(52),0,0,8)); content.addView(base,margin(MATCH_PARENT,dp(52),0,0,8)); content.addView(mdl,margin(MATCH_PARENT,dp(52),0,0,8));
        // Saves the fields before leaving for system settings, so typed values are not lost.
        // Cancel discards edits, but this button and Save do not.
        Button access = outlineButton(BangAccessibilityService.isConnected() ? "手机控制权限已开启" : "开启手机控制权限"); access.setOnClickListener(v -> {
            keepRuntimeSettings(key, base, mdl); startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        });
        content.addView(access, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        Button privacy = outlineButton("查看隐私政策"); privacy.setOnClickListener(v -> showPrivacyPolicyDialog());
        content.addView(privacy, margin(MATCH_PARENT,dp(50),0,0,4));
        AlertDialog d = new AlertDialog.Builder(this).setView(content).setNegativeButton("取消", null)
            .setPositiveButton("保存", null).create();
        d.setOnShowListener(x -> { styleDialog(d); d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { keepRuntimeSettings(key, base, mdl); d.dismiss(); }); }); d.show();
    }

    /**
     * Blank base URL or model falls back to the same defaults onCreate uses. The base and model go
     * to preferences, while the key, even an empty one, goes only to SecretStore.
     */
    private void keepRuntimeSettings(EditText key, EditText base, EditText mdl) {
        runtimeApiKey = key.getText().toString().trim();
        baseUrl = base.getText().toString().trim();
        model = mdl.getText().toString().trim();
        if (baseUrl.isEmpty()) baseUrl = "https://api.deepseek.com";
        if (model.isEmpty()) model = "deepseek-flash";
        prefs.edit().putString("base", baseUrl).putString("model", model).apply();
        SecretStore.save(this, runtimeApiKey);
    }

    private void updateConversationBubbleSizes(String user, String assistant) {
        // Line counts are estimated by ceiling division, with user text wrapping every 22
        // characters and replies every 21. For example, a 30-character user text gives (30+21)/22
        // = 2 lines, and null or empty text counts as 1 line.
        int u = Math.max(1, ((user == null ? 0 : user.length()) + 21) / 22);
        int a = Math.max(1, ((assistant == null ? 0 : assistant.length()) + 20) / 21);
        // Each extra line adds 15 design units to the bubble. For example, a 50-character reply
        // gives a = 70/21 = 3, an agent height of 54+2*15 = 84 and a subtext of dp(20+2*16) =
        // dp(52). The user bubble is capped at 66 and the agent bubble at 185.
        if (userBubbleSpec != null) userBubbleSpec[3] = Math.min(66, 37 + Math.max(0, u - 1) * 15);
        if (agentBubbleSpec != null) agentBubbleSpec[3] = Math.min(185, 54 + Math.max(0, a - 1) * 15);
        if (agentSubtext != null) {
            ViewGroup.LayoutParams p = agentSubtext.getLayoutParams();
            if (p != null) { p.height = dp(Math.min(155, 20 + Math.max(0, a - 1) * 16)); agentSubtext.setLayoutParams(p); }
        }
        // requestLayout leads to ReferenceLayout.onMeasure, which reads the edited spec arrays.
        if (agentBubble != null) agentBubble.requestLayout();
    }

    /**
     * Gates run in order: key, one-time permission prompt, accessibility. A failing gate persists
     * the command and returns. Only when all pass is the command appended, the UI switched to
     * working, and a new engine started.
     */
    private void startAgent(String command) {
        if (command == null || command.trim().isEmpty()) return;
        if (runtimeApiKey.isEmpty()) {
            // Saved without the waiting flag, so onResume will not auto-run it. The user resubmits
            // after entering a key.
            pendingFirstTaskCommand = command;
            prefs.edit().putString("pending_task_command", command).apply();
            agentMessage.setText("先连接一下 DeepSeek。"); agentSubtext.setText("点击底部设置，填入 API Key"); showSettingsDialog(); return;
        }
        if (!prefs.getBoolean("task_permission_prompted", false)) { showFirstTaskPermissionDialog(command); return; }
        if (!BangAccessibilityService.isConnected()) {
            pendingFirstTaskCommand = command; awaitingAccessibilityForFirstTask = true;
            prefs.edit().putString("pending_task_command", command).putBoolean("pending_task_waiting", true).commit();
            agentMessage.setText("还差一个手机控制权限。"); agentSubtext.setText("正在打开系统设置；开启后返回这里会继续执行");
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); return;
        }
        // Context is read before the command is appended. taskSessionId pins the reply to the
        // session that started the task.
        String memory = conversationStore.recentContext(sessionId, 5000), taskSessionId = sessionId;
        conversationStore.append(sessionId, "user", command); pendingFirstTaskCommand=null; prefs.edit().remove("pending_task_command").remove("pending_task_waiting").apply();
        userMessage.setText(command); userMessage.setVisibility(View.VISIBLE); agentBubble.setVisibility(View.VISIBLE); if (emptyStatePanel != null) emptyStatePanel.setVisibility(View.GONE); setOrbState(AnimatedOrbView.STATE_WORKING);
        // Sized from both lines together, because the subtext is about to show them as one block.
        updateConversationBubbleSizes(command, "好的，我来处理。\n正在观察手机 · 随时可以暂停");
        agentMessage.setText("好的，我来处理。"); agentSubtext.setText("正在观察手机 · 随时可以暂停");
        continueButton.setText("正在帮你做…"); continueButton.setEnabled(false); logBuffer.setLength(0);
        engine = new AgentEngine(command, runtimeApiKey, baseUrl, model, memory, new AgentEngine.Listener() {
            // Each log line is appended to the buffer and also replaces the subtext, so the bubble
            // shows the newest step.
            @Override public void onLog(String line) { runOnUiThread(() -> { if (logBuffer.length()>0) logBuffer.append('\n'); logBuffer.append(line); agentSubtext.setText(line); }); }
            @Override public void onFinished(boolean ok, String summary) {
                runOnUiThread(() -> { setOrbState(AnimatedOrbView.STATE_IDLE); continueButton.setEnabled(true); continueButton.setText("•　继续说");
                    // The ok flag picks the headline. The summary is stored, drives the bubble
                    // size, and is spoken only when it is non-empty and speech is on.
                    agentMessage.setText(ok ? "事情办好了。" : "我先停在这里。"); agentSubtext.setText(summary);
                    conversationStore.append(taskSessionId, "assistant", summary); updateConversationBubbleSizes(userMessage.getText().toString(), summary);
                    keepPageAtTop();
                    if (tts != null && prefs.getBoolean("speak", true) && !summary.isEmpty()) tts.speak(summary, TextToSpeech.QUEUE_FLUSH, null, "bang-result");
                });
            }
        });
        engine.start();
    }

    /**
     * Posting defers the scroll until after pending layout. It does nothing while mainPage is
     * null.
     */
    private void keepPageAtTop() { if (mainPage != null) mainPage.post(() -> mainPage.scrollTo(0,0)); }
    @Override protected void onResume() {
        super.onResume(); keepPageAtTop();
        // The in-memory command may be empty after recreation, so the saved one is reloaded before
        // any check.
        if (pendingFirstTaskCommand == null || pendingFirstTaskCommand.trim().isEmpty())
            pendingFirstTaskCommand = prefs.getString("pending_task_command", null);
        resumePendingTaskIfReady();
        // A second attempt 700 ms later catches a service that reports connected only shortly
        // after the user returns.
        if (pendingFirstTaskCommand != null && prefs.getBoolean("pending_task_waiting", false))
            new Handler().postDelayed(this::resumePendingTaskIfReady, 700);
        // Back from settings without enabling the service: the request stays on screen with a hint
        // that it will continue.
        if (awaitingAccessibilityForFirstTask && pendingFirstTaskCommand != null && !BangAccessibilityService.isConnected()) {
            if (emptyStatePanel != null) emptyStatePanel.setVisibility(View.GONE);
            userMessage.setText(pendingFirstTaskCommand); userMessage.setVisibility(View.VISIBLE);
            agentMessage.setText("还没有开启手机控制权限。"); agentSubtext.setText("开启后返回这里，会保留这条请求并继续执行");
            agentBubble.setVisibility(View.VISIBLE); updateConversationBubbleSizes(pendingFirstTaskCommand, agentSubtext.getText().toString());
        }
        // A command saved without the waiting flag, before the permission prompt was ever
        // answered, is shown as still awaiting authorization.
        if (pendingFirstTaskCommand != null && !prefs.getBoolean("pending_task_waiting", false) && !prefs.getBoolean("task_permission_prompted", false) && (engine == null || !engine.isRunning())) {
            if (emptyStatePanel != null) emptyStatePanel.setVisibility(View.GONE);
            userMessage.setText(pendingFirstTaskCommand); userMessage.setVisibility(View.VISIBLE);
            agentMessage.setText("这条请求还在等你授权。"); agentSubtext.setText("确认权限后，帮老师会继续执行，不需要重新输入");
            agentBubble.setVisibility(View.VISIBLE); updateConversationBubbleSizes(pendingFirstTaskCommand, agentSubtext.getText().toString());
        }
    }

    private void resumePendingTaskIfReady() {
        if (pendingFirstTaskCommand == null || pendingFirstTaskCommand.trim().isEmpty()) return;
        // Runs only with the waiting flag set, the service connected and no engine running. The
        // first success clears the command and flags, so the delayed second call then returns
        // early.
        if (prefs.getBoolean("pending_task_waiting", false) && BangAccessibilityService.isConnected() && (engine == null || !engine.isRunning())) {
            awaitingAccessibilityForFirstTask = false; openAccessibilityForFirstTaskIfNeeded();
        }
    }

    /**
     * Only the request code is checked. Denial still moves on to the accessibility step.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) { super.onRequestPermissionsResult(code,p,r); if (code==RECORD_AUDIO) openAccessibilityForFirstTaskIfNeeded(); }
    /**
     * Acts only on a running engine. Otherwise the UI is left as it is.
     */
    private void pauseAgent() { if (engine != null && engine.isRunning()) { engine.stop(); setOrbState(AnimatedOrbView.STATE_PAUSED); agentMessage.setText("已经暂停了。"); agentSubtext.setText("可以查看步骤，或者接管手机"); continueButton.setEnabled(true); continueButton.setText("•　继续说"); } }

    private void showStepsDialog() {
        TextView text = label(logBuffer.length()==0?"还没有执行记录。":logBuffer.toString(), 13, ink, false); text.setPadding(dp(18),dp(8),dp(18),dp(18));
        ScrollView s = new ScrollView(this); s.addView(text); AlertDialog d=new AlertDialog.Builder(this).setTitle("执行步骤").setView(s).setPositiveButton("知道了",null).create();
        d.setOnShowListener(x->styleDialog(d)); d.show();
    }

    private void startVoice() {
        // Without permission it asks and returns; the user taps again after granting.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},RECORD_AUDIO); return; }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { if (pendingCommand!=null) pendingCommand.setError("此设备没有可用的语音识别服务，请用键盘输入"); return; }
        // Any earlier recognizer is destroyed first, so at most one is alive.
        destroyVoice(); setOrbState(AnimatedOrbView.STATE_LISTENING); recognizer=SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener(){
            @Override public void onReadyForSpeech(Bundle b){ if(pendingCommand!=null) pendingCommand.setHint("正在听…"); }
            // Only the first match fills the field. Both results and errors return the orb to idle
            // and release the recognizer.
            @Override public void onResults(Bundle b){ ArrayList<String> matches=b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if(pendingCommand!=null&&matches!=null&&!matches.isEmpty()) pendingCommand.setText(matches.get(0)); setOrbState(AnimatedOrbView.STATE_IDLE); destroyVoice(); }
            @Override public void onError(int e){ if(pendingCommand!=null) pendingCommand.setError("没有听清，请再试一次"); setOrbState(AnimatedOrbView.STATE_IDLE); destroyVoice(); }
            @Override public void onBeginningOfSpeech(){} @Override public void onRmsChanged(float v){} @Override public void onBufferReceived(byte[] b){} @Override public void onEndOfSpeech(){} @Override public void onPartialResults(Bundle b){} @Override public void onEvent(int e,Bundle b){}
        });
        // Free-form recognition in simplified Chinese, asking for a single result.
        Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Locale.SIMPLIFIED_CHINESE.toLanguageTag()); i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1); recognizer.startListening(i);
    }
    private void destroyVoice(){ if(recognizer!=null){ recognizer.destroy(); recognizer=null; } }
    /**
     * Stops the engine, drops the key from memory, and releases the recognizer and speech engine.
     */
    @Override protected void onDestroy(){ pauseAgent(); runtimeApiKey=""; destroyVoice(); if(tts!=null){ tts.stop(); tts.shutdown(); } super.onDestroy(); }

    private LinearLayout column(){ LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row(){ LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL); return v; }
    private LinearLayout dialogContent(){ LinearLayout c=column(); c.setPadding(dp(22),dp(20),dp(22),dp(8)); return c; }
    /**
     * Labels default to vertical centering. ReferenceLayout may later override their text size in
     * pixels.
     */
    private TextView label(String s,int sp,int color,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER_VERTICAL); if(bold) t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t; }
    private TextView bubbleText(String s,int sp,int color,int fill,int radius){ TextView t=label(s,sp,color,false); t.setPadding(dp(12),dp(9),dp(12),dp(9)); t.setBackground(round(fill,radius)); return t; }
    private EditText field(String hint){ EditText e=new EditText(this); e.setHint(hint); e.setTextSize(14); e.setTextColor(ink); e.setHintTextColor(Color.rgb(143,128,163)); e.setSingleLine(true); e.setPadding(dp(13),dp(4),dp(13),dp(4)); e.setBackground(round(Color.rgb(249,246,253),12)); return e; }
    private Button mainButton(String s){ Button b=new Button(this); b.setText(s); b.setTextSize(10); b.setTextColor(Color.WHITE); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setAllCaps(false); b.setGravity(Gravity.CENTER); b.setStateListAnimator(null); b.setBackground(round(purple,16)); return b; }
    private Button outlineButton(String s){ Button b=new Button(this); b.setText(s); b.setTextSize(14); b.setTextColor(purple); b.setAllCaps(false); b.setStateListAnimator(null); GradientDrawable d=round(Color.WHITE,14); d.setStroke(dp(1),Color.rgb(218,205,238)); b.setBackground(d); return b; }
    private Button textButton(String s,int sp){ Button b=new Button(this); b.setText(s); b.setTextSize(sp); b.setTextColor(muted); b.setAllCaps(false); b.setGravity(Gravity.CENTER); b.setMinWidth(0); b.setMinHeight(0); b.setPadding(dp(4),0,dp(4),0); b.setStateListAnimator(null); b.setBackgroundColor(Color.TRANSPARENT); return b; }
    /**
     * Must run after show, since getButton returns null before then. The dialog width becomes the
     * screen width minus 40 dp.
     */
    private void styleDialog(AlertDialog d){
        Window w=d.getWindow(); if(w==null) return;
        WindowManager.LayoutParams lp=new WindowManager.LayoutParams(); lp.copyFrom(w.getAttributes()); lp.width=getResources().getDisplayMetrics().widthPixels-dp(40); w.setAttributes(lp);
        GradientDrawable bg=round(Color.WHITE,22); w.setBackgroundDrawable(bg);
        if(d.getButton(AlertDialog.BUTTON_POSITIVE)!=null) d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(purple);
        if(d.getButton(AlertDialog.BUTTON_NEUTRAL)!=null) d.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(purple);
        if(d.getButton(AlertDialog.BUTTON_NEGATIVE)!=null) d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
    }
    /**
     * Sets left, right and bottom margins in dp, and the top margin is always 0.
     */
    private LinearLayout.LayoutParams margin(int w,int h,int l,int r,int b){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h); p.setMargins(dp(l),0,dp(r),dp(b)); return p; }
    /**
     * Returns a GradientDrawable so callers can add a stroke and ReferenceLayout can change the
     * corner radii.
     */
    private GradientDrawable round(int fill,int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radius)); return g; }
    /**
     * Rounds to whole pixels. For example, dp(14) at density 2.75 gives 38.5, which rounds to 39.
     * The float overload keeps fractions for drawing.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    private float dp(float v){ return v*getResources().getDisplayMetrics().density; }

    private void setOrbState(int state) {
        if (orbView != null) orbView.setState(state);
    }

    // Lightweight 316×595-logical-pixel viewport; design sizes scale linearly to screens.
    private final class ReferenceLayout extends FrameLayout {
        /**
         * Parallel to the child list: spec i belongs to child i and holds x, y, width, height and
         * text size. Views must be added only through place, or the indices drift.
         */
        private final ArrayList<float[]> specs = new ArrayList<>();
        ReferenceLayout(){ super(MainActivity.this); }
        /**
         * The 1×1 params are placeholders. The real size and position are set on every measure
         * pass.
         */
        float[] place(View v,float x,float y,float w,float h,float sp){ float[] s={x,y,w,h,sp}; specs.add(s); addView(v,new FrameLayout.LayoutParams(1,1)); return s; }
        @Override protected void onMeasure(int wSpec,int hSpec){
            // Width and height scale separately. For example, 1080×2043 px gives sx ≈ 3.418 and sy
            // ≈ 3.434, so the continue button's y of 459 becomes a top of about 1576 px and its
            // height of 39 becomes about 134 px.
            int parentW=MeasureSpec.getSize(wSpec), parentH=MeasureSpec.getSize(hSpec); float sx=parentW/316f, sy=parentH/595f;
            for(int i=0;i<getChildCount();i++){ View child=getChildAt(i); float[] s=specs.get(i); FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)child.getLayoutParams();
                p.width=Math.round(s[2]*sx); p.height=Math.round(s[3]*sy); p.leftMargin=Math.round(s[0]*sx); p.topMargin=Math.round(s[1]*sy);
                if(i==0) p.height=p.width; // keep the orb circular after measuring both scale factors
                if(child==userMessage||child==agentBubble){
                    // Radii are listed top-left, top-right, bottom-right, bottom-left, and scale
                    // with width. The user bubble gets a small bottom-right corner and the agent
                    // bubble a small bottom-left one, giving each a tail.
                    GradientDrawable g=(GradientDrawable)child.getBackground(); float r=14*sx, tail=3*sx;
                    if(child==userMessage) g.setCornerRadii(new float[]{r,r,r,r,tail,tail,r,r});
                    else if(child==agentBubble) g.setCornerRadii(new float[]{r,r,r,r,r,r,tail,tail});
                    else g.setCornerRadius(r);
                }
                // Text size in pixels is the spec size times sx, so text follows the screen width.
                // Font padding is removed so the text fits the scaled height.
                child.setLayoutParams(p); if(child instanceof TextView && s[4]>0) { ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, s[4]*sx); ((TextView)child).setIncludeFontPadding(false); }
            }
            // The parent pass measures the children with the params just rewritten.
            super.onMeasure(wSpec,hSpec);
        }
    }

    private final class WaveformView extends View {
        /**
         * Nine fixed bar heights, each relative to 38. The tallest, 31, spans about 82% of the
         * view height.
         */
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private final int[] heights={15,23,31,20,28,17,25,15,30};
        /**
         * Stroke width follows the screen width, not the view width, keeping 4 design units per
         * bar.
         */
        WaveformView(){ super(MainActivity.this); p.setColor(purple); p.setStrokeWidth(getResources().getDisplayMetrics().widthPixels/316f*4f); p.setStrokeCap(Paint.Cap.ROUND); }
        /**
         * Bars are spaced width/11 apart, starting 1.5 steps in. For example, a 266 px view gives
         * a step of about 24.2 and a first bar at x ≈ 36.3.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); float w=getWidth(), step=w/11f, center=getHeight()/2f; for(int i=0;i<heights.length;i++){ float x=(i+1.5f)*step, half=heights[i]/38f*getHeight()/2f; c.drawLine(x,center-half,x,center+half,p);} }
    }

    private final class EmptyStateIconView extends View {
        private final Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG), dots=new Paint(Paint.ANTI_ALIAS_FLAG);
        EmptyStateIconView(){ super(MainActivity.this); setLayerType(View.LAYER_TYPE_SOFTWARE,null); }
        @Override protected void onDraw(Canvas c){
            // The drawing uses a 100-unit box scaled by the smaller side and centered. The shapes
            // are two overlapping speech bubbles with tails, three dots, and three short strokes.
            super.onDraw(c); float s=Math.min(getWidth(),getHeight())/100f; c.translate(getWidth()/2f-50f*s,getHeight()/2f-50f*s);
            fill.setColor(Color.argb(92,193,164,245)); RectF back=new RectF(47*s,36*s,91*s,77*s); c.drawRoundRect(back,13*s,13*s,fill);
            Path backTail=new Path(); backTail.moveTo(71*s,69*s); backTail.lineTo(83*s,69*s); backTail.lineTo(83*s,82*s); backTail.close(); c.drawPath(backTail,fill);
            fill.setColor(Color.argb(166,170,133,235)); RectF front=new RectF(19*s,22*s,68*s,67*s); c.drawRoundRect(front,13*s,13*s,fill);
            Path frontTail=new Path(); frontTail.moveTo(31*s,59*s); frontTail.lineTo(43*s,59*s); frontTail.lineTo(31*s,74*s); frontTail.close(); c.drawPath(frontTail,fill);
            dots.setColor(Color.argb(242,255,255,255)); float y=45*s; c.drawCircle(35*s,y,3.7f*s,dots); c.drawCircle(48*s,y,3.7f*s,dots); c.drawCircle(61*s,y,3.7f*s,dots);
            // The fill paint is reused and switched to a stroke width and round caps only for
            // these closing lines.
            fill.setColor(Color.argb(180,170,133,235)); fill.setStrokeWidth(5*s); fill.setStrokeCap(Paint.Cap.ROUND); c.drawLine(11*s,27*s,4*s,24*s,fill); c.drawLine(22*s,14*s,17*s,7*s,fill); c.drawLine(35*s,10*s,33*s,2*s,fill);
        }
    }

    // Floating assistant orb: bobbing bitmap with a pulsing halo, a glow dot and two sparkles.
    private final class AnimatedOrbView extends View {
        /**
         * The orb state picks the bob speed, amplitude and halo. Paused differs from idle only in
         * its dimmer halo.
         */
        static final int STATE_IDLE = 0;
        static final int STATE_LISTENING = 1;
        static final int STATE_WORKING = 2;
        static final int STATE_PAUSED = 3;
        /**
         * Decoded once. If decoding fails, onDraw draws nothing.
         */
        private final Bitmap orbBitmap;
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sparklePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int state = STATE_IDLE;
        /**
         * Set by onTouchEvent while a finger is down. It shrinks the drawn orb by 6%.
         */
        private boolean pressed;
        /**
         * Time origin of the animation. It is reset on attach so the motion starts from phase
         * zero.
         */
        private long startedAtNanos;

        AnimatedOrbView() {
            super(MainActivity.this);
            orbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.assistant_orb);
            setClickable(true);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            startedAtNanos = System.nanoTime();
        }

        /**
         * invalidate redraws at once, and the running animation loop picks up the new state on its
         * next frame anyway.
         */
        void setState(int next) { state = next; invalidate(); }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Starts the self-sustaining redraw loop that onDraw keeps going.
            startedAtNanos = System.nanoTime(); postInvalidateOnAnimation();
        }

        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (orbBitmap == null || getWidth()==0 || getHeight()==0) return;
            // Time in seconds. The bob runs at 1.8 Hz while working, 1.35 Hz while listening and 1
            // Hz otherwise. wave2, at 0.72 Hz with a 0.8 rad offset, drives scale, rotation and
            // halo.
            float t = (System.nanoTime()-startedAtNanos)/1_000_000_000f;
            float speed = state==STATE_WORKING?1.8f:(state==STATE_LISTENING?1.35f:1f);
            float wave = (float)Math.sin(t*speed*Math.PI*2.0), wave2 = (float)Math.sin(.72f*t*Math.PI*2.0+.8);
            float amp = state==STATE_WORKING?dp(3.1f):(state==STATE_LISTENING?dp(2.4f):dp(1.6f));
            // For example, idle at t = 0.25 s gives wave = sin(π/2) = 1, so the orb rises by
            // dp(1.6). Scale swings ±3.5% while working, otherwise ±1.8%.
            float dy = wave*amp; float scale = 1f+wave2*(state==STATE_WORKING?.035f:.018f);
            float rot = wave2*(state==STATE_WORKING?1.4f:.65f); if(pressed) scale*=.94f;
            float cx=getWidth()/2f, cy=getHeight()/2f+dy, radius=Math.min(getWidth(),getHeight())*.43f;
            // Halo alpha is 0.09 while paused, and otherwise pulses between 0.14 and 0.20.
            float haloAlpha = state==STATE_PAUSED?.09f:(.14f+.06f*((wave2+1f)/2f));
            glowPaint.setShader(new RadialGradient(cx,cy,radius*1.18f,new int[]{withAlpha(Color.rgb(142,96,232),haloAlpha),withAlpha(Color.rgb(142,96,232),0f)},new float[]{0f,1f},Shader.TileMode.CLAMP));
            c.drawCircle(cx,cy,radius*1.18f,glowPaint);
            // A green light sits up and to the right of the orb's center and follows its scale,
            // with a radius pulsing between 0.82 and 1.0 of 13 dp at 1.6 Hz.
            float lightX = cx + getWidth()*.255f*scale, lightY = cy - getHeight()*.235f*scale;
            float lightPulse = .82f+.18f*((float)Math.sin(t*1.6f*Math.PI*2.0)+1f)/2f;
            glowPaint.setShader(new RadialGradient(lightX,lightY,dp(13f)*lightPulse,new int[]{withAlpha(Color.rgb(96,242,190),.34f),withAlpha(Color.rgb(96,242,190),0f)},new float[]{0f,1f},Shader.TileMode.CLAMP));
            c.drawCircle(lightX,lightY,dp(13f)*lightPulse,glowPaint);

            // save and restore confine the rotation and scale to the bitmap. The bitmap's
            // rectangle is centered on (cx, cy), so the bob moves it too.
            c.save(); c.translate(cx,cy); c.rotate(rot); c.scale(scale,scale);
            c.drawBitmap(orbBitmap,null,new RectF(-getWidth()/2f,-getHeight()/2f,getWidth()/2f,getHeight()/2f),bitmapPaint);
            c.restore();
            // A sawtooth from 0 to 1 that repeats about every 2.2 s. The two sparkles drift and
            // fade in opposite directions along it.
            float phase=(t*.45f)%1f;
            drawSparkle(c,cx-getWidth()*.34f+dp(5f)*phase,cy+getHeight()*.34f-dp(3f)*phase,.2f+.35f*(1f-phase),dp(1.4f));
            drawSparkle(c,cx+getWidth()*.36f-dp(4f)*phase,cy+getHeight()*.18f+dp(3f)*phase,.15f+.28f*phase,dp(1.1f));
            // Frames keep coming only while the view is shown. Once hidden, the loop stops until
            // something invalidates it again.
            if(isShown()) postInvalidateOnAnimation();
        }

        /**
         * A sparkle is a dot plus a thin cross 4.2 times its size in each direction.
         */
        private void drawSparkle(Canvas c,float x,float y,float alpha,float size){ sparklePaint.setColor(withAlpha(Color.WHITE,alpha)); c.drawCircle(x,y,size,sparklePaint); c.drawRect(x-size*.25f,y-size*2.1f,x+size*.25f,y+size*2.1f,sparklePaint); c.drawRect(x-size*2.1f,y-size*.25f,x+size*2.1f,y+size*.25f,sparklePaint); }
        /**
         * Alpha is clamped to 0..1, then scaled to 0..255. For example, 0.34 becomes 87.
         */
        private int withAlpha(int color,float alpha){ return Color.argb(Math.round(Math.max(0f,Math.min(1f,alpha))*255),Color.red(color),Color.green(color),Color.blue(color)); }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Every event is consumed. Up calls performClick, which runs the click listener set in
            // buildUi, and cancel only clears the pressed look.
            switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN:pressed=true;invalidate();return true; case MotionEvent.ACTION_UP:pressed=false;performClick();invalidate();return true; case MotionEvent.ACTION_CANCEL:pressed=false;invalidate();return true; }
            return true;
        }
    }
}
