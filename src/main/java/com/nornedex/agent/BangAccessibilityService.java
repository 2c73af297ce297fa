package com.nornedex.agent;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the current screen's controls for the agent and acts on them: click, type text, back and
 * home. Controls are named by their place in a depth-first walk of the window's node tree, the
 * number that readScreen() writes before each one.
 */
public final class BangAccessibilityService extends AccessibilityService {
    private static volatile BangAccessibilityService connected;

    static boolean isConnected() { return connected != null; }

    /** The connected service, or null while the user has it turned off. */
    static BangAccessibilityService current() { return connected; }

    @Override protected void onServiceConnected() { super.onServiceConnected(); connected = this; }
    @Override public boolean onUnbind(Intent intent) { connected = null; return super.onUnbind(intent); }
    @Override public void onDestroy() { connected = null; super.onDestroy(); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }

    /**
     * One line a control that has a text or description or takes clicks or text, such as
     * `[3] text="设置" desc="" class=Button clickable`.
     */
    String readScreen() {
        StringBuilder screen = new StringBuilder();
        List<AccessibilityNodeInfo> nodes = nodes();
        for (int i = 0; i < nodes.size(); i++) {
            AccessibilityNodeInfo n = nodes.get(i);
            String text = n.getText() == null ? "" : n.getText().toString(), desc = n.getContentDescription() == null ? "" : n.getContentDescription().toString();
            if (text.isEmpty() && desc.isEmpty() && !n.isClickable() && !n.isEditable()) continue;
            String type = n.getClassName() == null ? "View" : n.getClassName().toString();
            screen.append('[').append(i).append("] text=\"").append(text).append("\" desc=\"").append(desc).append("\" class=")
                .append(type.substring(type.lastIndexOf('.') + 1)).append(n.isClickable() ? " clickable" : "").append(n.isEditable() ? " editable" : "").append('\n');
        }
        return screen.length() == 0 ? "（当前屏幕读不到任何控件）" : screen.toString();
    }

    /** Clicks control n; returns how it is called, or null when there is no such control or it refused. */
    String click(int n) { return perform(node(n), AccessibilityNodeInfo.ACTION_CLICK, null); }

    /** Types text into control n; returns how it is called, or null when that failed. */
    String setText(int n, String text) {
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return perform(node(n), AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    boolean back() { return performGlobalAction(GLOBAL_ACTION_BACK); }
    boolean home() { return performGlobalAction(GLOBAL_ACTION_HOME); }

    private AccessibilityNodeInfo node(int n) {
        List<AccessibilityNodeInfo> nodes = nodes();
        return n >= 0 && n < nodes.size() ? nodes.get(n) : null;
    }

    private List<AccessibilityNodeInfo> nodes() {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) walk(root, nodes);
        return nodes;
    }

    private static void walk(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> nodes) {
        nodes.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) walk(child, nodes);
        }
    }

    /** The name is read before the action, which may change the control's text. */
    private static String perform(AccessibilityNodeInfo node, int action, Bundle args) {
        if (node == null) return null;
        String name = name(node);
        return node.performAction(action, args) ? name : null;
    }

    private static String name(AccessibilityNodeInfo node) {
        CharSequence name = node.getText() != null && node.getText().length() > 0 ? node.getText() : node.getContentDescription();
        return name == null ? "控件" : name.toString();
    }
}
