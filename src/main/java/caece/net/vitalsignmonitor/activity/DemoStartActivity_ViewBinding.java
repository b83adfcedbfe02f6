/*
 * Binds DemoStartActivity's view fields and its start-button click for the ButterKnife library.
 * ButterKnife.bind(this) in onCreate reaches the one-argument constructor, which searches under
 * the window's decor view. The two-argument constructor fills each field and routes start-button
 * clicks to onViewClicked. unbind clears those fields and the listener, and it may run only once
 * per binding.
 */
package caece.net.vitalsignmonitor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import caece.net.vitalsignmonitor.R;

public class DemoStartActivity_ViewBinding implements Unbinder {
  private DemoStartActivity target;

  private View startBtnView;

  @UiThread
  public DemoStartActivity_ViewBinding(DemoStartActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DemoStartActivity_ViewBinding(final DemoStartActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an exception naming the field if the ID is absent or the view has
    // another type, so a layout mismatch shows up at bind time.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imageViewConnectState = Utils.findRequiredViewAsType(source, R.id.imageView_connect_state, "field 'imageViewConnectState'", ImageView.class);
    target.prValue = Utils.findRequiredViewAsType(source, R.id.pr_value, "field 'prValue'", TextView.class);
    target.sysValue = Utils.findRequiredViewAsType(source, R.id.sys_value, "field 'sysValue'", TextView.class);
    target.divValue = Utils.findRequiredViewAsType(source, R.id.div_value, "field 'divValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.startBtn, "field 'startBtn' and method 'onViewClicked'");
    target.startBtn = Utils.castView(view, R.id.startBtn, "field 'startBtn'", Button.class);
    // Kept so that unbind can detach the listener after target.startBtn has been cleared.
    startBtnView = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // processed, so a quick double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.timmer = Utils.findRequiredViewAsType(source, R.id.timmer, "field 'timmer'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DemoStartActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.imageViewConnectState = null;
    target.prValue = null;
    target.sysValue = null;
    target.divValue = null;
    target.startBtn = null;
    target.timmer = null;

    startBtnView.setOnClickListener(null);
    startBtnView = null;
  }
}
