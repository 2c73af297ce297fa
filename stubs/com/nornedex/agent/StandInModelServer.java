/*
 * The reply has only object, model and choices, without the id, created and usage fields of an
 * OpenAI chat completion, and every request field besides messages and model is ignored.
 */
package com.nornedex.agent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the chat model's server (an OpenAI-style POST /chat/completions) on 127.0.0.1.
 * Each reply is worked out from the request: for a task, a step on a control of the screen it was
 * sent whose text the task names, and done once none is left; for a plain question, an answer
 * built from the question. A key other than the one it was started with gets a 401.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nornedex.agent.StandInModelServer -Dexec.args="PORT KEY"
 */
public final class StandInModelServer {
    private static final Pattern CONTROL = Pattern.compile("^\\[(\\d+)] text=\"(.*?)\" desc=\"(.*?)\" class=\\S+( clickable)?( editable)?$", Pattern.MULTILINE);

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("stand-in model server: http://127.0.0.1:" + args[0]);
    }

    /** Starts the server; port 0 takes a free one (server.getAddress().getPort()). */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chat/completions", exchange -> {
            int code = 200;
            String body;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The error object carries only a message, without the type and code fields that
                // OpenAI errors have.
                if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                    body = new JSONObject().put("error", new JSONObject().put("message", "invalid api key")).toString();
                } else {
                    JSONObject message = new JSONObject().put("role", "assistant").put("content", reply(request.getJSONArray("messages")));
                    body = new JSONObject().put("object", "chat.completion").put("model", request.optString("model"))
                        .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))).toString();
                }
            } catch (JSONException e) {
                code = 400;
                body = "{\"error\":{\"message\":\"bad request\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return server;
    }

    static String reply(JSONArray messages) throws JSONException {
        String last = messages.getJSONObject(messages.length() - 1).getString("content");
        int screenAt = last.indexOf("当前屏幕：");
        if (screenAt < 0) {
            String question = last.substring(last.lastIndexOf('\n') + 1);
            return "你问的是「" + question + "」。我是帮老师：你说一件事，我会看着屏幕一步步帮你点按钮、输入文字、返回主页，把事情办好。"
                + (last.contains("之前的对话：") ? "我也记着我们之前聊过的内容。" : "");
        }
        String first = messages.getJSONObject(1).getString("content");
        String task = first.substring(first.indexOf("任务：") + 3).split("\n")[0];
        List<String> done = new ArrayList<>(), steps = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (!m.getString("role").equals("assistant")) continue;
            // Each earlier assistant message must parse as a JSON step, or the whole request gets
            // a 400, whereas OpenAI accepts any text there.
            JSONObject step = new JSONObject(m.getString("content"));
            done.add(step.optString("control", step.getString("action")));
            steps.add(step.optString("said"));
        }
        Matcher control = CONTROL.matcher(last.substring(screenAt));
        while (control.find()) {
            String name = control.group(2).isEmpty() ? control.group(3) : control.group(2);
            if (name.isEmpty() || !task.contains(name) || done.contains(name)) continue;
            JSONObject step = new JSONObject().put("id", Integer.parseInt(control.group(1))).put("control", name);
            if (control.group(5) != null) {
                String text = task.substring(task.indexOf("输入") + 2).split("[，。！,]")[0].trim();
                return step.put("action", "type").put("text", text).put("said", "在「" + name + "」输入「" + text + "」").toString();
            }
            if (control.group(4) != null) return step.put("action", "click").put("said", "点了「" + name + "」").toString();
        }
        if (task.contains("返回") && !done.contains("back")) return new JSONObject().put("action", "back").put("said", "返回").toString();
        if (task.contains("主页") && !done.contains("home")) return new JSONObject().put("action", "home").put("said", "回到主页").toString();
        if (steps.isEmpty()) return new JSONObject().put("action", "stop").put("summary", "屏幕上没有找到「" + task + "」说的控件。").toString();
        return new JSONObject().put("action", "done").put("summary", "按「" + task + "」" + String.join("，", steps) + "。").toString();
    }
}
