/*
 * Runs the main screen: a list of Cell records from DBManager, a floating button to add one, and a
 * left drawer. The drawer holds links to all pictures, feedback and the introduction, a version
 * check, and a pattern-lock switch. onCreate builds a bitmap LruCache and passes it with the cell
 * list to MainListViewAdapter. It then sends the user to set a security password if none is
 * stored. Child screens report back through result codes, which onActivityResult uses to add or
 * remove list entries in place instead of querying the database again.
 */
package com.zenvetec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetec.adapter.MainListViewAdapter;
import com.zenvetec.db.Cell;
import com.zenvetec.db.DBManager;
import com.zenvetec.network.HttpPost;
import com.zenvetec.security.LocusSetActivity;
import com.zenvetec.security.SetSecurityPassActivity;
import com.zenvetec.util.Utils;
import com.zenvetec.view.SlideSwitch;
import com.teltalix.incell.R;

import java.util.List;

import me.everything.android.widget.OverScrollView;

public class MainShowActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView mainListView;
	private MainListViewAdapter mainAdapter;
	private List<Cell> cellList;
	private DrawerLayout drawer;
	private DBManager dbm;
	private View call_drawer;
	SlideSwitch locusSwitch;
	public LruCache<String, Bitmap> cache;
	SharedPreferences sp;
	FloatingActionButton addBtn;
	OverScrollView overScrollView;
	View redDot;
	View allPicBtn;
	View feedbackBtn;
	View introductionBtn;
	TextView versionTV;
	private boolean isDrawerOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("data", Context.MODE_PRIVATE);

		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// One eighth of the heap limit in bytes. For example, a 256 MB limit gives a 32 MB cache.
		int cacheSize = maxMemory / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Weighs each bitmap by its byte count, so the cache limit is a byte budget rather
				// than an entry count.
				return value.getByteCount();
			}
		};
		setContentView(R.layout.activity_main_show);

		dbm = new DBManager(this);
		// The list is loaded before initView, which hands it to the adapter.
		cellList = dbm.query();

		initView();
		initSlideMenu();
		// This must come after initSlideMenu, which looks up redDot; before that the field is
		// still null.
		HttpPost.checkVersion(this, redDot, false);
		judgeToSettingSecurityPass();
	}

	private void judgeToSettingSecurityPass() {
		sp = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		String security = sp.getString("securityPassword", null);
		// With no password stored, every onCreate opens SetSecurityPassActivity.
		if (security == null) {
			Intent intent = new Intent(MainShowActivity.this,
					SetSecurityPassActivity.class);
			startActivity(intent);
		}
	}

	private void initView() {
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		call_drawer = findViewById(R.id.touch_area_left);
		call_drawer.setOnClickListener(this);
		addBtn = (FloatingActionButton) findViewById(R.id.add_cell);
		addBtn.setOnClickListener(this);

		mainListView = (ListView) findViewById(R.id.main_listview);
		// onActivityResult later changes cellList and calls notifyDataSetChanged on this adapter.
		mainAdapter = new MainListViewAdapter(this, cellList, cache);
		mainListView.setAdapter(mainAdapter);
	}

	public void initSlideMenu() {
		locusSwitch = (SlideSwitch) findViewById(R.id.locus_switch);
		allPicBtn = findViewById(R.id.all_pic);
		feedbackBtn = findViewById(R.id.feedback);
		introductionBtn = findViewById(R.id.introduction);
		versionTV = (TextView) findViewById(R.id.version);
		redDot = findViewById(R.id.red_dot);

		versionTV.setText(Utils.getString(this, R.string.version) + " "
				+ Utils.getVersionName(this));
		allPicBtn.setOnClickListener(this);
		feedbackBtn.setOnClickListener(this);
		introductionBtn.setOnClickListener(this);
		versionTV.setOnClickListener(this);

		// The switch is set from the stored preference before its listener is attached, so this
		// does not open the password dialog.
		if (sp.getBoolean("useLocusPass", false)) {
			locusSwitch.setState(true);
		} else {
			locusSwitch.setState(false);
		}
		locusSwitch.setOnStateChangedListener(new SlideSwitch.OnStateChangedListener() {
			@Override
			public void onStateChanged(boolean state) {
				// Switching on writes nothing here. The switch stays on while LocusSetActivity is
				// opened with request 1004 after the password check.
				if (state) {
					final EditText et = new EditText(MainShowActivity.this);
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					// The dialog cannot be cancelled, so the switch is reset only through one of
					// its two buttons.
					new AlertDialog.Builder(MainShowActivity.this)
							.setTitle(
									Utils.getString(MainShowActivity.this,
											R.string.inputsecuritypassword))
							.setView(et)
							.setPositiveButton(
									Utils.getString(MainShowActivity.this,
											R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String input = et.getText()
													.toString();
											// Compares the MD5 of the typed text with the stored
											// hash. If no hash is stored, equals(null) is false
											// and the wrong-password path runs.
											if (Utils.getMD5(input).equals(
													sp.getString(
															"securityPassword",
															null))) {
												Intent intent = new Intent(
														MainShowActivity.this,
														LocusSetActivity.class);
												startActivityForResult(intent,
														1004);
											} else {
												// Moves the switch back off, since no pattern lock
												// was set.
												locusSwitch.setState(false);
												dialog.dismiss();
												new AlertDialog.Builder(
														MainShowActivity.this)
														.setMessage(
																Utils.getString(
																		MainShowActivity.this,
																		R.string.wrong_password))
														.setPositiveButton(
																Utils.getString(
																		MainShowActivity.this,
																		R.string.confirm),
																null).show();
											}
										}
									})
							.setNegativeButton(
									Utils.getString(MainShowActivity.this,
											R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											locusSwitch.setState(false);
										}
									}).setCancelable(false).show();

				} else {
					// Switching off clears only the pattern flag; the stored password remains.
					sp.edit().putBoolean("useLocusPass", false).commit();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_cell:// 添加
			Intent intent = new Intent(MainShowActivity.this,
					NewCellActivity.class);
			// Request 1001. The result comes back through onActivityResult, which looks only at
			// resultCode.
			startActivityForResult(intent, 1001);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				overridePendingTransition(R.anim.slide_bottom_in, 0);
			}
			break;
		case R.id.all_pic:
			Intent allIntent = new Intent(MainShowActivity.this,
					ShowAllActivity.class);
			startActivity(allIntent);
			break;
		case R.id.feedback:
			Intent feedbackIntent = new Intent(MainShowActivity.this,
					FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.introduction:
			Intent introIntent = new Intent(MainShowActivity.this,
					IntroductionDetailActivity.class);
			startActivity(introIntent);
			break;
		case R.id.version:
			HttpPost.checkVersion(this, redDot, true);
			break;
		case R.id.touch_area_left:
			// Read from the drawer first, so a swipe that opened or closed it is followed too.
			isDrawerOpened = drawer.isDrawerOpen(Gravity.LEFT);
			// Opens the drawer if it is closed and closes it if it is open, so the strip works as
			// a toggle.
			if (!isDrawerOpened) {
				drawer.openDrawer(Gravity.LEFT);
				isDrawerOpened = true;
			} else {
				drawer.closeDrawer(Gravity.LEFT);
				isDrawerOpened = false;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2001 means a cell was added. The newest row is put at position 0, so a list of 3 becomes
		// 4 with the new cell on top.
		if (2001 == resultCode) {
			Cell latestCell = dbm.queryLatest();
			cellList.add(0, latestCell);
			mainAdapter.notifyDataSetChanged();
		} else if (2003 == resultCode) {
			int delIndex = data.getIntExtra("index", -1);
			// Removes the entry at the position sent back in the index extra, so the list matches
			// the deletion without a new query.
			cellList.remove(delIndex);
			mainAdapter.notifyDataSetChanged();
		} else if (2004 == resultCode) {
			Toast.makeText(MainShowActivity.this,
					Utils.getString(this, R.string.locus_password_set_ok),
					Toast.LENGTH_SHORT).show();
		}
	}

	public int getScreenHeight() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// The height of the default display in pixels.
		return wm.getDefaultDisplay().getHeight();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the adapter's load tasks along with the screen.
		mainAdapter.endLoadTasks();
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen and never calls super, so this activity is not finished and
		// comes back unchanged.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}
}
