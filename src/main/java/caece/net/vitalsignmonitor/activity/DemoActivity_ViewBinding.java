/*
 * Looks up the views of DemoActivity's layout by id and stores them in the activity's fields.
 * Clicks on both buttons are routed to the activity's onViewClicked through debouncing listeners.
 * Construction binds everything at once, and unbind clears the fields and listeners. The two
 * button views are also kept here, so unbind can still reach them after the activity's fields are
 * nulled.
 */
package caece.net.vitalsignmonitor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class DemoActivity_ViewBinding implements Unbinder {
  private DemoActivity target;

  private View startBtnView;

  private View simulationBtnView;

  @UiThread
  public DemoActivity_ViewBinding(DemoActivity target) {
    // Uses the window's decor view as the root, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DemoActivity_ViewBinding(final DemoActivity target, View source) {
    this.target = target;

    View view;
    // Both buttons share onViewClicked, which tells them apart by the view it is given.
    view = Utils.findRequiredView(source, R.id.startBtn, "field 'startBtn' and method 'onViewClicked'");
    // findRequiredView throws if the root has no view with this id, and castView throws if that
    // view is not a Button; the quoted text names the field and method in the error.
    target.startBtn = Utils.castView(view, R.id.startBtn, "field 'startBtn'", Button.class);
    startBtnView = view;
    // The debouncing listener ignores further clicks until the first one has been handled, so a
    // quick double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.simulationBtn, "field 'simulationBtn' and method 'onViewClicked'");
    target.simulationBtn = Utils.castView(view, R.id.simulationBtn, "field 'simulationBtn'", Button.class);
    simulationBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.activityLogin = Utils.findRequiredViewAsType(source, R.id.activity_user_login, "field 'activityLogin'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DemoActivity target = this.target;
    // Only the first unbind finds a target; any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.startBtn = null;
    target.simulationBtn = null;
    target.title = null;
    target.imageView = null;
    target.activityLogin = null;

    // Clearing the listeners drops the views' references to the activity.
    startBtnView.setOnClickListener(null);
    startBtnView = null;
    simulationBtnView.setOnClickListener(null);
    simulationBtnView = null;
  }
}
