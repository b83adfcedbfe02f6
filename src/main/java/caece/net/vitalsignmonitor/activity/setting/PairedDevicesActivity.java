/*
 * Shows paired devices in three swipeable tabs: vital sign (with blood pressure and temperature),
 * weight and BB. Each tab is a PairedDevicesItemFragment that receives the device types it should
 * list. Tapping the toolbar reads the active-device map of the fragment on the selected tab. It
 * then starts a measurement activity, or shows a toast when nothing is selected or no launchable
 * model matches. The tab index constants, the order of addFrag calls and the switch in
 * onViewClicked must stay aligned.
 */
package caece.net.vitalsignmonitor.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import caece.net.vitalsignmonitor.R;
import caece.net.vitalsignmonitor.activity.measure.BPAndTempActivity;
import caece.net.vitalsignmonitor.activity.measure.Lifecare10Activity;
import caece.net.vitalsignmonitor.entity.device.SupportedDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PairedDevicesActivity extends AppCompatActivity {

    /**
     * Indices follow the addFrag order in createViewPager: 0 vital sign, 1 weight, 2 BB.
     */
    private static final int TAB1_VITALSIGN = 0;
    private static final int TAB3_BB = 2;
    private static final int TAB2_WEIGHT = 1;

    @BindString(R.string.no_pair_model_name)
    String noPairModelName;

    @BindString(R.string.no_devices_paired)
    String noDevicePaired;

    @BindView(R.id.tabs)
    TabLayout tabs;

    @BindString(R.string.tab_vitalsign)
    String textVitalSign;

    @BindString(R.string.tab_bloodsugar)
    String textBloodSugar;

    @BindString(R.string.tab_weight)
    String textWeight;

    @BindView(R.id.container)
    LinearLayout container;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.viewpager)
    ViewPager viewpager;

    /**
     * Kept as a field so onViewClicked can look up the fragment behind the selected tab.
     */
    ViewPagerAdapter adapter;

    /**
     * Each fragment receives a serializable list of device types under
     * PairedDevicesItemFragment.TYPE and shows only paired devices of those types; the first tab
     * combines VitalSign, BP and TP.
     */
    private void createViewPager(ViewPager viewPager) {

        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        PairedDevicesItemFragment vsFragment = new PairedDevicesItemFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PairedDevicesItemFragment.TYPE, new ArrayList<>(
                Arrays.asList(
                    SupportedDevice.Type.VitalSign,
                    SupportedDevice.Type.BP,
                    SupportedDevice.Type.TP
                ))
        );
        vsFragment.setArguments(bundle);
        // The title strings come from getPageTitle, but createTabIcons puts a custom view with
        // icon and label on every tab.
        adapter.addFrag(vsFragment, "Tab 1");

        PairedDevicesItemFragment weightFragment = new PairedDevicesItemFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable(PairedDevicesItemFragment.TYPE, new ArrayList<>(
                Arrays.asList(
                        SupportedDevice.Type.Weight
                ))
        );
        weightFragment.setArguments(bundle1);
        adapter.addFrag(weightFragment, "Tab 2");

        PairedDevicesItemFragment bbFragment = new PairedDevicesItemFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable(PairedDevicesItemFragment.TYPE, new ArrayList<>(
                Arrays.asList(
                        SupportedDevice.Type.BB
                ))
        );
        bbFragment.setArguments(bundle2);
        adapter.addFrag(bbFragment, "Tab 3");

        viewPager.setAdapter(adapter);
    }

    /**
     * Needs the tabs that setupWithViewPager creates from the adapter; called earlier, getTabAt
     * would return null. Each tab gets its own inflated copy of the same layout.
     */
    private void createTabIcons() {

        LinearLayout tabOneView = (LinearLayout)  LayoutInflater.from(this).inflate(R.layout.tag_paied_devices_group, null);
        ImageView tabOneIcon = (ImageView)tabOneView.findViewById(R.id.imageView);
        tabOneIcon.setImageResource(R.drawable.ic_tab_vs);
        TextView tabOneText = (TextView) tabOneView.findViewById(R.id.groupTitle);
        tabOneText.setText(textVitalSign);
        tabs.getTabAt(TAB1_VITALSIGN).setCustomView(tabOneView);

        LinearLayout tabTwoView = (LinearLayout)  LayoutInflater.from(this).inflate(R.layout.tag_paied_devices_group, null);
        ImageView tabTwoIcon = (ImageView)tabTwoView.findViewById(R.id.imageView);
        tabTwoIcon.setImageResource(R.drawable.ic_tab_bs);
        TextView tabTwoText = (TextView) tabTwoView.findViewById(R.id.groupTitle);
        tabTwoText.setText(textBloodSugar);
        // The tab at the BB index gets the blood-sugar icon and label, matching the fragment built
        // with SupportedDevice.Type.BB.
        tabs.getTabAt(TAB3_BB).setCustomView(tabTwoView);

        LinearLayout tabThreeView = (LinearLayout)  LayoutInflater.from(this).inflate(R.layout.tag_paied_devices_group, null);
        ImageView tabThreeIcon = (ImageView)tabThreeView.findViewById(R.id.imageView);
        tabThreeIcon.setImageResource(R.drawable.ic_tab_weight);
        TextView tabThreeText = (TextView) tabThreeView.findViewById(R.id.groupTitle);
        tabThreeText.setText(textWeight);
        // The weight views go to index 1, where createViewPager added the weight fragment.
        tabs.getTabAt(TAB2_WEIGHT).setCustomView(tabThreeView);
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired_devices);
        ButterKnife.bind(this);

        initListener();

        createViewPager(viewpager);
        tabs.setupWithViewPager(viewpager);
        // The order matters: pager adapter first, then tabs linked to the pager, then custom tab
        // views.
        createTabIcons();

        toolbar.setTitle(R.string.paired_devices_list_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // This listener replaces the one set in initListener; both simply finish the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Tapping the toolbar launches a measurement screen for the devices selected on the current
     * tab.
     */
    @OnClick(R.id.toolbar)
    public void onViewClicked() {
        int pageIndex = tabs.getSelectedTabPosition();
        // Returns the fragment the pager shows (see instantiateItem), so its selection map is the
        // live one.
        PairedDevicesItemFragment fragment = (PairedDevicesItemFragment) adapter.getItem(pageIndex);
        Map<SupportedDevice.Type, SupportedDevice> devicesMap = fragment.getActiveDevices();
        // An empty map means the user has not tapped any paired device on this tab yet.
        if (devicesMap.isEmpty()) {
            Toast.makeText(this, noDevicePaired, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = null;
            switch (pageIndex) {
                case TAB1_VITALSIGN:
                    // The fragment keeps VitalSign and BP mutually exclusive, so at most one of
                    // these two is set. A selection of only a TP device leaves intent null and
                    // falls through to the toast.
                    SupportedDevice vsSupportedDevice = devicesMap.get(SupportedDevice.Type.VitalSign);
                    SupportedDevice bpSupportedDevice = devicesMap.get(SupportedDevice.Type.BP);
                    if (vsSupportedDevice != null) {
                        // Only an exact match with this fixed model-name literal opens
                        // Lifecare10Activity; any other vital-sign model reaches the toast.
                        if (vsSupportedDevice.getModelName().equals("生命徵象儀 Lifecare-10")) {
                            intent = new Intent(PairedDevicesActivity.this, Lifecare10Activity.class);
                        }
                    } else if (bpSupportedDevice != null) {
                        if (bpSupportedDevice.getModelName().equals("血壓機 HEM-9200T")) {
                            intent = new Intent(PairedDevicesActivity.this, BPAndTempActivity.class);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, noPairModelName, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The BB and weight tabs start BPAndTempActivity whichever device was selected, as
                // long as the map is not empty.
                case TAB3_BB:
                    Intent intent1 = new Intent(PairedDevicesActivity.this, BPAndTempActivity.class);
                    startActivity(intent1);
                    break;
                case TAB2_WEIGHT:
                    Intent intent2 = new Intent(PairedDevicesActivity.this, BPAndTempActivity.class);
                    startActivity(intent2);
                    break;
            }
        }
    }

    /**
     * Keeps the three tab fragments in addFrag order; position in mFragmentList equals tab index.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        // List of fragments which are going to set in the view pager widget; instantiateItem puts
        // the ones the fragment manager restored after a recreation in place of the new ones.
        private final List<Fragment> mFragmentList = new ArrayList<>();

        // List of fragment titles
        private final List<String> mFragmentTitleList = new ArrayList<>();

        //constructor of our view pager adapter class that takes fragment manager as an argument.
        public ViewPagerAdapter(FragmentManager manager) {

            super(manager);

        }

        // This method return the fragment for the every position in the View Pager
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        // return the size of the fragments List
        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The superclass either reuses the fragment the fragment manager already holds for this
         * position or asks getItem for one. Writing it back keeps getItem pointing at the instance
         * actually on screen. set needs the position to exist already, so addFrag must have filled
         * the list.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        // This method will add the Fragment and Title in the List
        public void addFrag(Fragment fragment, String title) {

            mFragmentList.add(fragment);

            mFragmentTitleList.add(title);

        }

        // This method returns the title of the tab according to the position.
        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitleList.get(position);
        }
    }

}
