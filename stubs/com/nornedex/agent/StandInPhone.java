package com.nornedex.agent;

import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone around the app: it turns BangAccessibilityService on as the system does
 * once the user enables it in accessibility settings (Robolectric's setupService does not call
 * onServiceConnected), and shows the service another app's screen as a node tree whose controls
 * take the clicks and text that the service performs (Robolectric's shadows record them).
 */
public final class StandInPhone {
    private final ServiceController<BangAccessibilityService> service = Robolectric.buildService(BangAccessibilityService.class);

    /** The user turns the service on. */
    public BangAccessibilityService turnOn() {
        service.create().get().onServiceConnected();
        return service.get();
    }

    /** The user turns the service off. */
    public void turnOff() { service.unbind().destroy(); }

    /** Shows a screen in the window the service reads. */
    public void show(AccessibilityNodeInfo root) { shadowOf(service.get()).setRootInActiveWindow(root); }

    /** A screen of controls under one root. */
    public static AccessibilityNodeInfo screen(AccessibilityNodeInfo... controls) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setClassName("android.widget.FrameLayout");
        for (AccessibilityNodeInfo control : controls) shadowOf(root).addChild(control);
        return root;
    }

    /**
     * A control: "text" makes a button, "?desc" an input field described so, which takes the text
     * typed into it. The service acts on copies of it (getChild copies), which share its record
     * of performed actions and its listener.
     */
    public static AccessibilityNodeInfo control(String control) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        boolean field = control.startsWith("?");
        if (field) node.setContentDescription(control.substring(1)); else node.setText(control);
        node.setClassName(field ? "android.widget.EditText" : "android.widget.Button");
        node.setClickable(true);
        node.setEditable(field);
        shadowOf(node).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) node.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            return true;
        });
        return node;
    }

    /** Clicking the control opens the next screen, as an app would. */
    public void opens(AccessibilityNodeInfo control, AccessibilityNodeInfo next) {
        shadowOf(control).setOnPerformActionListener((action, args) -> {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) show(next);
            return true;
        });
    }
}
