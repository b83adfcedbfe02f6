/*
 * Binds VitalSignFragment's annotated fields to the views under the fragment's root view and
 * resolves its two colour resources. All six reading panels get click listeners that forward the
 * clicked view to the single onViewClicked method, which tells them apart by ID. unbind nulls
 * every field and removes the six listeners, and a second call throws. The six panels are kept as
 * private fields here so that their listeners can still be removed after the fragment's own fields
 * are cleared.
 */
package caece.net.vitalsignmonitor.activity.measure;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

/**
 * Built when the fragment calls ButterKnife.bind(this, view) with its inflated root, which becomes
 * source.
 */
public class VitalSignFragment_ViewBinding implements Unbinder {
  private VitalSignFragment target;

  /**
   * One reference per clickable panel, kept only so that unbind can detach the listener.
   */
  private View tpLayoutView;

  private View prLayoutView;

  private View rrLayoutView;

  private View bpLayoutView;

  private View spo2LayoutView;

  private View painLayoutView;

  @UiThread
  public VitalSignFragment_ViewBinding(final VitalSignFragment target, View source) {
    this.target = target;

    View view;
    target.tpValue = Utils.findRequiredViewAsType(source, R.id.tp_value, "field 'tpValue'", TextView.class);
    // Finding the view before casting it lets the same view fill tpLayout and also receive the
    // click listener.
    view = Utils.findRequiredView(source, R.id.tp_layout, "field 'tpLayout' and method 'onViewClicked'");
    target.tpLayout = Utils.castView(view, R.id.tp_layout, "field 'tpLayout'", LinearLayout.class);
    tpLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the activity's handlers, this passes the clicked view along, because all six
        // panels share one handler method.
        target.onViewClicked(p0);
      }
    });
    target.prValue = Utils.findRequiredViewAsType(source, R.id.pr_value, "field 'prValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pr_layout, "field 'prLayout' and method 'onViewClicked'");
    target.prLayout = Utils.castView(view, R.id.pr_layout, "field 'prLayout'", LinearLayout.class);
    prLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rrValue = Utils.findRequiredViewAsType(source, R.id.rr_value, "field 'rrValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rr_layout, "field 'rrLayout' and method 'onViewClicked'");
    target.rrLayout = Utils.castView(view, R.id.rr_layout, "field 'rrLayout'", LinearLayout.class);
    rrLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The two blood-pressure values share the single bp_layout panel, so neither gets its own
    // listener.
    target.sysValue = Utils.findRequiredViewAsType(source, R.id.sys_value, "field 'sysValue'", TextView.class);
    target.divValue = Utils.findRequiredViewAsType(source, R.id.div_value, "field 'divValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bp_layout, "field 'bpLayout' and method 'onViewClicked'");
    target.bpLayout = Utils.castView(view, R.id.bp_layout, "field 'bpLayout'", LinearLayout.class);
    bpLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.spo2Value = Utils.findRequiredViewAsType(source, R.id.spo2_value, "field 'spo2Value'", TextView.class);
    view = Utils.findRequiredView(source, R.id.spo2_layout, "field 'spo2Layout' and method 'onViewClicked'");
    target.spo2Layout = Utils.castView(view, R.id.spo2_layout, "field 'spo2Layout'", LinearLayout.class);
    spo2LayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.painValue = Utils.findRequiredViewAsType(source, R.id.pain_value, "field 'painValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pain_layout, "field 'painLayout' and method 'onViewClicked'");
    target.painLayout = Utils.castView(view, R.id.pain_layout, "field 'painLayout'", LinearLayout.class);
    painLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The pickers, the separator and their container are shared by all edit modes, so they are
    // bound once with no listener.
    target.numberPicker1 = Utils.findRequiredViewAsType(source, R.id.respPicker1, "field 'numberPicker1'", NumberPicker.class);
    target.separation = Utils.findRequiredViewAsType(source, R.id.textview_separation, "field 'separation'", TextView.class);
    target.numberPicker2 = Utils.findRequiredViewAsType(source, R.id.respPicker2, "field 'numberPicker2'", NumberPicker.class);
    target.editPanel = Utils.findRequiredViewAsType(source, R.id.numberpicker_container, "field 'editPanel'", LinearLayout.class);

    Context context = source.getContext();
    // ContextCompat.getColor returns a resolved colour int, which is stored in the fragment's int
    // fields instead of a resource ID.
    target.unselectedColor = ContextCompat.getColor(context, R.color.colorVitalSignPanel);
    target.selectedColor = ContextCompat.getColor(context, R.color.colorVitalSignPanelSelected);
  }

  @Override
  @CallSuper
  public void unbind() {
    VitalSignFragment target = this.target;
    // Reading the target into a local first lets the fields be nulled after this.target is
    // cleared, and a second unbind fails fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tpValue = null;
    target.tpLayout = null;
    target.prValue = null;
    target.prLayout = null;
    target.rrValue = null;
    target.rrLayout = null;
    target.sysValue = null;
    target.divValue = null;
    target.bpLayout = null;
    target.spo2Value = null;
    target.spo2Layout = null;
    target.painValue = null;
    target.painLayout = null;
    target.numberPicker1 = null;
    target.separation = null;
    target.numberPicker2 = null;
    target.editPanel = null;

    // Listeners are removed through the binding's own references, because the fragment's layout
    // fields were nulled above.
    tpLayoutView.setOnClickListener(null);
    tpLayoutView = null;
    prLayoutView.setOnClickListener(null);
    prLayoutView = null;
    rrLayoutView.setOnClickListener(null);
    rrLayoutView = null;
    bpLayoutView.setOnClickListener(null);
    bpLayoutView = null;
    spo2LayoutView.setOnClickListener(null);
    spo2LayoutView = null;
    painLayoutView.setOnClickListener(null);
    painLayoutView = null;
  }
}
