package com.nornedex.agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent: asks an OpenAI-style chat model for the next step on the current screen and does it
 * through BangAccessibilityService, on a worker thread of its own. The listener is called from
 * that thread, never after stop().
 */
final class AgentEngine {
    interface Listener {
        void onLog(String line);
        void onFinished(boolean ok, String summary);
    }

    private static final int MAX_STEPS = 15;
    /** How long the screen gets to change after each step. */
    private static final long SETTLE_MS = 400;
    private static final String TASK_PROMPT = "你是帮老师，一个替用户操作安卓手机的助手。每一步你会收到用户的任务和当前屏幕的控件，一行一个，方括号里的数字是控件的编号。"
        + "只回复一个 JSON 对象，说明下一步：\n"
        + "{\"action\":\"click\",\"id\":编号} 点击控件；\n"
        + "{\"action\":\"type\",\"id\":编号,\"text\":\"文字\"} 在输入框里输入文字；\n"
        + "{\"action\":\"back\"} 返回；{\"action\":\"home\"} 回到主页；\n"
        + "{\"action\":\"done\",\"summary\":\"对用户说的一句总结\"} 任务已经完成；\n"
        + "{\"action\":\"stop\",\"summary\":\"原因\"} 无法继续，或下一步要用户自己来。\n"
        + "支付、转账、删除数据、发送消息和修改密码都不要替用户做：到了这一步就用 stop，请用户自己接管确认。";
    private static final String INTRO_PROMPT = "你是帮老师，一个替用户操作安卓手机的助手：用户说出或输入一件事，你观察屏幕，一步步点击、输入、返回，把事情办好；"
        + "支付、转账、删除数据、发送消息和修改密码由用户自己确认。请用简短亲切的中文回答。";

    private final String command, apiKey, baseUrl, model, memory;
    private final Listener listener;
    private final AtomicBoolean running = new AtomicBoolean();

    AgentEngine(String command, String apiKey, String baseUrl, String model, String memory, Listener listener) {
        this.command = command; this.apiKey = apiKey; this.baseUrl = baseUrl; this.model = model;
        this.memory = memory == null ? "" : memory; this.listener = listener;
    }

    void start() { running.set(true); new Thread(this::runTask, "agent").start(); }
    void startIntro() { running.set(true); new Thread(this::runIntro, "agent-intro").start(); }
    void stop() { running.set(false); }
    boolean isRunning() { return running.get(); }

    private void runIntro() {
        try {
            String question = (memory.isEmpty() ? "" : "之前的对话：\n" + memory + "\n") + command;
            finish(true, chat(new JSONArray().put(message("system", INTRO_PROMPT)).put(message("user", question))).trim());
        } catch (Failure e) {
            finish(false, e.getMessage());
        }
    }

    private void runTask() {
        try {
            JSONArray messages = new JSONArray().put(message("system", TASK_PROMPT));
            String note = "任务：" + command + (memory.isEmpty() ? "" : "\n\n之前的对话：\n" + memory);
            for (int step = 1; step <= MAX_STEPS; step++) {
                BangAccessibilityService phone = BangAccessibilityService.current();
                if (phone == null) { finish(false, "手机控制权限已经关闭，我停在了第 " + step + " 步。"); return; }
                messages.put(message("user", note + "\n\n当前屏幕：\n" + phone.readScreen()));
                String reply = chat(messages);
                if (!running.get()) return;
                messages.put(message("assistant", reply));
                JSONObject act = parse(reply);
                String action = act.optString("action"), done;
                if (action.equals("done")) { finish(true, act.optString("summary", "已经办好了。")); return; }
                if (action.equals("stop")) { finish(false, act.optString("summary", "这一步需要你自己来。")); return; }
                if (action.equals("click")) done = named("点击「", phone.click(act.optInt("id", -1)), "」");
                else if (action.equals("type")) done = named("在「", phone.setText(act.optInt("id", -1), act.optString("text")), "」输入「" + act.optString("text") + "」");
                else if (action.equals("back")) done = phone.back() ? "返回" : null;
                else if (action.equals("home")) done = phone.home() ? "回到主页" : null;
                else throw new Failure("模型给了一个我不会做的操作：" + reply);
                if (!running.get()) return;
                listener.onLog("第 " + step + " 步：" + (done == null ? "没能完成 " + reply : done));
                note = "上一步：" + (done == null ? "没有成功，请换一个办法" : done);
                Thread.sleep(SETTLE_MS);
            }
            finish(false, "已经做了 " + MAX_STEPS + " 步还没办完，我先停下来，你可以接管手机。");
        } catch (Failure e) {
            finish(false, e.getMessage());
        } catch (InterruptedException e) {
            running.set(false);
        }
    }

    /** The step as the log tells it, or null when the control was not found or refused. */
    private static String named(String before, String control, String after) { return control == null ? null : before + control + after; }

    /** Calls onFinished once, unless stop() came first. */
    private void finish(boolean ok, String summary) {
        if (running.compareAndSet(true, false)) listener.onFinished(ok, summary);
    }

    /** POST {baseUrl}/chat/completions; the reply is choices[0].message.content. */
    private String chat(JSONArray messages) throws Failure {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(baseUrl.replaceAll("/+$", "") + "/chat/completions").openConnection();
            http.setConnectTimeout(15000); http.setReadTimeout(60000);
            http.setRequestMethod("POST"); http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            http.setRequestProperty("Authorization", "Bearer " + apiKey);
            try (OutputStream out = http.getOutputStream()) {
                out.write(new JSONObject().put("model", model).put("messages", messages).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = http.getResponseCode();
            if (code == 401 || code == 403) throw new Failure("API Key 被拒绝了（HTTP " + code + "），请在设置 → API 连接设置里检查 API Key。");
            if (code != 200) throw new Failure("模型服务出错了（HTTP " + code + "），请稍后再试。");
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return new JSONObject(body.toString("UTF-8")).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
            }
        } catch (IOException e) {
            throw new Failure("连不上模型服务（" + baseUrl + "）：" + e.getMessage());
        } catch (JSONException e) {
            throw new Failure("模型服务的回复看不懂：" + e.getMessage());
        }
    }

    /** The JSON object in the model's reply, which may have text around it. */
    private static JSONObject parse(String reply) throws Failure {
        int from = reply.indexOf('{'), to = reply.lastIndexOf('}');
        try {
            if (from >= 0 && to > from) return new JSONObject(reply.substring(from, to + 1));
        } catch (JSONException ignored) { }
        throw new Failure("模型的回复看不懂：" + reply);
    }

    private static JSONObject message(String role, String content) throws Failure {
        try {
            return new JSONObject().put("role", role).put("content", content);
        } catch (JSONException e) {
            throw new Failure(e.getMessage());
        }
    }

    /** A failure whose message is told to the user as the task's summary. */
    private static final class Failure extends Exception {
        Failure(String message) { super(message); }
    }
}
