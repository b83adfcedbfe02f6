/*
 * Binds DemoSimulationActivity's layout views and its one click handler to the activity's fields,
 * and copies two string resources into it. The constructor looks up each view by id under a root
 * and casts it to the field's type. It throws an exception naming the field if a view is missing
 * or of another type. unbind later clears the view fields and the listener. Binding must happen
 * after the content view exists, and unbind may be called only once.
 */
package caece.net.vitalsignmonitor.activity;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class DemoSimulationActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which sets it to null and uses that null as its
   * already-unbound marker.
   */
  private DemoSimulationActivity target;

  /**
   * Kept so that unbind can still remove the click listener after the target's button field has
   * been cleared.
   */
  private View simulationBtnView;

  @UiThread
  public DemoSimulationActivity_ViewBinding(DemoSimulationActivity target) {
    // Uses the window's decor view as the root, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DemoSimulationActivity_ViewBinding(final DemoSimulationActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.simulationBtn, "field 'simulationBtn' and method 'onViewClicked'");
    target.simulationBtn = Utils.castView(view, R.id.simulationBtn, "field 'simulationBtn'", Button.class);
    simulationBtnView = view;
    // The debouncing listener ignores rapid repeat clicks. The handler takes no view, because only
    // this one button uses it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.prValue = Utils.findRequiredViewAsType(source, R.id.pr_value, "field 'prValue'", TextView.class);
    target.bpValue = Utils.findRequiredViewAsType(source, R.id.bp_value, "field 'bpValue'", TextView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    // The templates are read once when binding.
    target.demo = res.getString(R.string.demo_simulation_template);
    target.demoStarted = res.getString(R.string.demo_simulation_template_started);
  }

  @Override
  @CallSuper
  public void unbind() {
    DemoSimulationActivity target = this.target;
    // unbind works only once. A second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.simulationBtn = null;
    target.prValue = null;
    // Only the view fields are cleared here, so demo and demoStarted keep their strings after
    // unbind.
    target.bpValue = null;

    // Clearing the listener drops the view's reference to the activity.
    simulationBtnView.setOnClickListener(null);
    simulationBtnView = null;
  }
}
