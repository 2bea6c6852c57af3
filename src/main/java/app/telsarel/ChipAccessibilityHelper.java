package app.telsarel;

import accessibility.NodeAction;
import accessibility.NodeInfo;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import touchhelper.VirtualViewHelper;

public final class ChipAccessibilityHelper extends VirtualViewHelper {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViews(ArrayList arrayList) {
        // Virtual view 0 is always listed.
        arrayList.add(0);
        Rect rect = Chip.C;
        Chip chip = this.chip;
        if (chip.c()) {
            ChipDrawableState state = chip.k;
            // View 1 is listed only when chip.c() holds, the close icon is visible and chip.n is
            // set.
            if (state != null && state.closeIconVisible && chip.n != null) {
                arrayList.add(1);
            }
        }
    }

    @Override
    public final void fillNodeInfo(int virtualViewId, NodeInfo nodeInfo) {
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfo.info;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            // An explicit close-icon description wins. Otherwise the formatted string takes the
            // chip text, or "" when empty, and is trimmed so no stray space remains.
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text = chip.getText();
                boolean isEmpty = TextUtils.isEmpty(text);
                Context context = chip.getContext();
                int descriptionRes = 2131689577;
                if (isEmpty) {
                    text = "";
                }
                accessibilityNodeInfo.setContentDescription(context.getString(descriptionRes, text).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
            // Only view 1 is offered a click action and the chip's enabled state.
            nodeInfo.addAction(NodeAction.CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // Any id other than 1 gets an empty description and the Chip.C bounds.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.C);
    }
}
