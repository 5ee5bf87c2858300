/*
 * A Robolectric test. It launches the a11y.nshc bundle and reads the node info of the view with id
 * 2, checking its class, label, hint, checkability, range value and a "Mute" action. It then
 * performs an action on that view and submits "speak". The engine log must show an event of kind
 * 20 with the text "mute", and the accessibility manager must have sent an announcement and an
 * accessibility focus event.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAccessibilityManager;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AccessibilityTest {
  /** Label, hint, role, state, value and actions reach the node info; an action reports 20; announce and focus reach the screen reader. */
  @Test
  public void accessibility() throws Exception {
    StandIn.launch("com/melritec/nsh/a11y.nshc", null);
    View two = RenderingTest.view(2);
    // Accessibility and touch exploration are switched on so views send accessibility events. The
    // shadow keeps every event sent, for the check at the end.
    ShadowAccessibilityManager reader = StandIn.onMain(() -> {
      ShadowAccessibilityManager shadow = shadowOf((AccessibilityManager) two.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE));
      shadow.setEnabled(true);
      shadow.setTouchExplorationEnabled(true);
      return shadow;
    });
    AccessibilityNodeInfo info = StandIn.onMain(two::createAccessibilityNodeInfo);
    // All fields are joined into one string, so a failure shows every value at once.
    assertEquals("android.widget.SeekBar Loudness Drag to change true 4.0", info.getClassName() + " " + info.getContentDescription() + " "
        + info.getHintText() + " " + info.isCheckable() + " " + info.getRangeInfo().getCurrent());
    assertTrue(info.getActionList().toString(), info.getActionList().stream().anyMatch(action -> "Mute".equals(String.valueOf(action.getLabel()))));
    // The action must be reported as handled.
    assertTrue(StandIn.onMain(() -> two.performAccessibilityAction(0x3F000000, null)));
    StandIn.current.submit("speak");
    // An empty task on the main thread, so the work queued by submit has run before the log is
    // read.
    StandIn.onMain(() -> null);
    assertTrue(RenderingTest.log(), RenderingTest.log().contains("event(id=2, kind=20, text=\"mute\","));
    String heard = "";
    // Each event becomes one line of its type, text and content description.
    for (AccessibilityEvent event : reader.getSentAccessibilityEvents()) heard += AccessibilityEvent.eventTypeToString(event.getEventType()) + " " + event.getText() + event.getContentDescription() + "\n";
    assertTrue(heard, heard.contains("TYPE_ANNOUNCEMENT [Saved]") && heard.contains("TYPE_VIEW_ACCESSIBILITY_FOCUSED []Loudness"));
  }
}
