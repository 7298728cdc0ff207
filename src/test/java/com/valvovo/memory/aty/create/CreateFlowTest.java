/*
 * Robolectric tests walk the memory-creation flow: ChooseclassActivity, then
 * Search2createActivity, ChoosepicActivity and CreateActivity, with ChooseposActivity for the
 * place and MainActivity's response to result 16. Media serves MediaStore image rows from an
 * in-memory SQLite table registered under the "media" authority, so the picture chooser reads
 * exactly the rows that media() inserts. The helpers create, search and choosepic build each
 * screen with the extras it reads. started pops the next start and checks its class, and
 * assertUnwinds checks that result 16 closes a screen with 16. setUp and tearDown set and reset
 * the static fields the screens share: screen width, categories, selected images, the Weixin API
 * and the main activity.
 */
package com.valvovo.memory.aty.create;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.api.services.core.PoiItem;
import com.valvovo.memory.R;
import com.valvovo.memory.TestSupport;
import com.valvovo.memory.aty.LemmaActivity;
import com.valvovo.memory.aty.MymemInClassActivity;
import com.valvovo.memory.aty.main.MainActivity;
import com.valvovo.memory.net.ClassMemory;
import com.valvovo.memory.net.ENV;
import com.valvovo.memory.net.Frag;
import com.valvovo.memory.net.Lemma;
import com.valvovo.memory.net.Login;
import com.valvovo.memory.wxapi.ShareUtil;
import com.zhy.imageloader.MyAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.main.ImagePagerActivity;

@RunWith(RobolectricTestRunner.class)
public class CreateFlowTest {
	/**
	 * The same six tab-separated fields as a position elsewhere. create() splits it into the
	 * extras a place result carries, and a saved memory stores it back joined as coordinate.
	 */
	private static final String WUDAOKOU = "39.9925\t116.338\t五道口书店\t海淀区成府路28号\t北京市\t010";

	/** The device's picture store: MediaStore's image rows in an in-memory database. */
	public static class Media extends ContentProvider {
		/**
		 * Each provider instance owns its own in-memory database, and setUp registers a new
		 * provider for every test, so no picture rows carry over between tests.
		 */
		private SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only _id has a declared type; the other columns keep whatever values media() puts
			// in.
			db.execSQL("create table images (_id integer primary key, _data, mime_type, _size, date_modified)");
			return true;
		}

		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// The Uri is ignored, so every query reads images with the caller's projection,
			// selection and sort order; the chooser's filtering and ordering therefore run as SQL
			// on this table.
			return db.query("images", cols, sel, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Returns the Uri it was given rather than a row Uri; media() doesn't use the return
			// value.
			db.insert("images", null, values);
			return uri;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Delete and update change nothing and report 0 rows.
		 */
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		TestSupport.startServer();
		ClassMemory.InitClass();
		// The screens read the screen width from ENV; a fixed 320 gives them a nonzero width here,
		// and tearDown sets it back to 0.
		ENV.ENV_SCR_WIDTH = 320;
		// Mounted external storage lets picture() and the camera save in the chooser write files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers Media under the authority that MediaStore's external image Uri uses, so
		// queries from the app reach it.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	@After
	public void tearDown() {
		TestSupport.logout();
		ENV.ENV_SCR_WIDTH = 0;
		ClassMemory.ALL_CLASS = null;
		// mSelectedImage is static and keeps selections across screens; clearing it stops one
		// test's picks from leaking into the next.
		MyAdapter.mSelectedImage.clear();
		ShareUtil.wxApi = null;
		ENV.MAINATY = null;
	}

	@Test
	public void eachCategoryTileOpensLemmaSearchWithItsClassIdAndResult16ClosesIt() {
		ChooseclassActivity aty = Robolectric.buildActivity(ChooseclassActivity.class).setup().get();
		// Tiles in this order carry classid 1 to 7 as strings; the last tile, iv_jiti, maps to 集体.
		int[] tiles = { R.id.iv_zuji, R.id.iv_meishi, R.id.iv_renwu, R.id.iv_xinqing, R.id.iv_shiwu, R.id.iv_shijian, R.id.iv_jiti };
		Intent search = null;
		for (int i = 0; i < tiles.length; i++) {
			aty.findViewById(tiles[i]).performClick();
			// started pops the search intent after each click, so every tile is checked against
			// its own start.
			search = started(aty, Search2createActivity.class);
			assertEquals("" + (i + 1), search.getStringExtra("classid"));
		}
		assertEquals("集体", ClassMemory.getClassById(search.getStringExtra("classid")).name);
		// Result 16 from the search screen also closes the category chooser with 16.
		assertUnwinds(aty, search);
	}

	@Test
	public void lemmaSearchShowsLemmasAndOffersCreateUnlessNameExistsInCategory() {
		TestSupport.loginNewUser("h6搜");
		TestSupport.createMemory("湖边h6", "足迹", "晚风", "");
		Search2createActivity zuji = search("1", "湖边h6");
		// Category 1 already has this lemma name, so the create panel is hidden and the one
		// existing lemma is listed; tapping it opens LemmaActivity with its name and category.
		assertEquals(View.GONE, zuji.findViewById(R.id.ll_createlemma).getVisibility());
		ViewGroup found = (ViewGroup) zuji.findViewById(R.id.gl_existslemma);
		assertEquals(1, found.getChildCount());
		found.getChildAt(0).performClick();
		Intent lemma = started(zuji, LemmaActivity.class);
		assertEquals("湖边h6", lemma.getStringExtra("lemmaname"));
		assertEquals("足迹", lemma.getStringExtra("class_name"));

		// Category 2 has no lemma of this name, so the create panel shows it, and ll_add goes to
		// the picture chooser with no lemma_id because the lemma is new.
		Search2createActivity meishi = search("2", "湖边h6");
		assertEquals(View.VISIBLE, meishi.findViewById(R.id.ll_createlemma).getVisibility());
		assertEquals("湖边h6", text(meishi, R.id.tv_lemmaname));
		meishi.findViewById(R.id.ll_add).performClick();
		Intent pic = started(meishi, ChoosepicActivity.class);
		assertEquals("湖边h6", pic.getStringExtra("lemmaname"));
		assertEquals("美食", pic.getStringExtra("class_name"));
		assertNull(pic.getStringExtra("lemma_id"));
		assertUnwinds(meishi, pic);
	}

	@Test
	public void pictureChooserListsRecommendedAndDevicePicturesAndCameraPhotoComesFirstChosen() throws Exception {
		TestSupport.loginNewUser("h6图");
		TestSupport.createMemory("山顶h6", "事物", "云", "");
		String lemmaId = Lemma.createLemma(Login.token, "山顶h6", "事物").lemma_id;
		// Four files: a JPEG of 60 KiB at time 100, a PNG of 50 KiB at 300, a GIF of 90 KiB at
		// 200, and a JPEG one byte under 50 KiB at 400. The grid shows only png then old: the GIF
		// is left out by type, the tiny JPEG by size, and the rest are ordered newest first by
		// date_modified.
		String old = media("old.jpg", "image/jpeg", 60 * 1024, 100);
		String png = media("new.png", "image/png", 50 * 1024, 300);
		media("anim.gif", "image/gif", 90 * 1024, 200);
		media("tiny.jpg", "image/jpeg", 50 * 1024 - 1, 400);
		ChoosepicActivity aty = choosepic(lemmaId);
		ViewGroup top = (ViewGroup) aty.findViewById(R.id.gl_top);
		// gl_top is filled in the background for the given lemma and ends with two children.
		TestSupport.waitFor(() -> top.getChildCount() == 2);
		GridView grid = (GridView) aty.findViewById(R.id.gv_whole);
		assertEquals(Arrays.asList(png, old), items(grid));

		// Top child 1 selects a recommended picture, and tap(grid, 1) selects old.jpg.
		top.getChildAt(1).performClick();
		tap(grid, 1);
		aty.findViewById(R.id.ibtn_camera).performClick();
		Intent camera = shadowOf(aty).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera result carries an 8x8 bitmap in "data". The chooser saves it as a file under
		// the app's Camera folder on external storage, puts it first in the grid and counts it as
		// selected.
		shadowOf(aty).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);
		String photo = items(grid).get(0);
		assertTrue(photo, photo.startsWith(Environment.getExternalStorageDirectory() + "/com.valvovo.memory/Camera/"));
		assertTrue(new File(photo).length() > 0);

		aty.findViewById(R.id.btn_next).performClick();
		Intent create = started(aty, CreateActivity.class);
		// Device paths arrive in the order selected, old.jpg then the photo; the recommended
		// picture is passed in its own list.
		assertEquals(Arrays.asList(old, photo), create.getStringArrayListExtra("choosen_pic_path"));
		assertEquals(1, create.getStringArrayListExtra("choosen_pic_recomm").size());
		assertEquals(lemmaId, create.getStringExtra("lemma_id"));
		assertUnwinds(aty, create);
	}

	@Test
	public void nextNeedsOneToNinePictures() throws Exception {
		// Ten JPEGs of exactly 51200 bytes, which passes the size limit that the 51199-byte file
		// above fails, with times 0 to 9.
		for (int i = 0; i < 10; i++) media("p" + i + ".jpg", "image/jpeg", 51200, i);
		ChoosepicActivity aty = choosepic(null);
		GridView grid = (GridView) aty.findViewById(R.id.gv_whole);
		View next = aty.findViewById(R.id.btn_next);
		// With nothing selected there is only a toast; nine picks start CreateActivity, and a
		// tenth is refused with a toast while nothing starts.
		next.performClick();
		assertEquals("未选中图片！", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 9; i++) tap(grid, i);
		next.performClick();
		assertEquals(9, started(aty, CreateActivity.class).getStringArrayListExtra("choosen_pic_path").size());
		tap(grid, 9);
		next.performClick();
		assertEquals("最多可以选择9张照片！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(aty).getNextStartedActivity());
	}

	@Test
	public void placeChooserListsNearbyPlacesFindsKeywordAndReturnsSixValues() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9925);
		fix.setLongitude(116.338);
		Context app = RuntimeEnvironment.getApplication();
		// The last known network location places the device at this fix, and the nearby list is
		// looked up from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		ChooseposActivity aty = Robolectric.buildActivity(ChooseposActivity.class).setup().get();
		// Idling the main looper delivers the results the screen posted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) aty.findViewById(R.id.lv_pos);
		assertEquals("五道口书店", text(list.getChildAt(0), R.id.tv_posname));
		assertEquals("中关村咖啡馆", text(list.getChildAt(1), R.id.tv_posname));

		// The SearchView is found by walking the window's view tree, since it has no id to look
		// up.
		SearchView search = find(aty.getWindow().getDecorView());
		search.setQuery("咖啡", true);
		shadowOf(Looper.getMainLooper()).idle();
		// The keyword leaves one result; tapping it finishes with RESULT_OK and six string extras:
		// name, address, city, city code, latitude and longitude.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(aty.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aty).getResultCode());
		Intent place = shadowOf(aty).getResultIntent();
		assertEquals("中关村咖啡馆 海淀区海淀西大街48号 北京市 010 39.9833 116.316",
				place.getStringExtra("pos_name") + " " + place.getStringExtra("pos_addr") + " " + place.getStringExtra("city") + " "
						+ place.getStringExtra("citycode") + " " + place.getStringExtra("lati") + " " + place.getStringExtra("longi"));

		// Moving the fix to another city returns a different café for the same keyword, so the
		// keyword search depends on the fix.
		fix.setLatitude(31.2);
		fix.setLongitude(121.46);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		ChooseposActivity there = Robolectric.buildActivity(ChooseposActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		find(there.getWindow().getDecorView()).setQuery("咖啡", true);
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = (ListView) there.findViewById(R.id.lv_pos);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("新天地咖啡", ((PoiItem) found.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void createUploadsDevicePictureCreatesNewLemmaWithPlaceAndOpensMyCategoryList() throws Exception {
		TestSupport.loginNewUser("h6建");
		// No lemma id, so the memory is created under a new lemma, with one device picture.
		CreateActivity aty = create(null, "新湖h6", picture("me.png"), null);
		assertEquals("足迹", text(aty, R.id.tv_classname));
		// The category label's background is the category's color string parsed as a color.
		assertEquals(Color.parseColor(ClassMemory.getClassByName("足迹").color),
				((ColorDrawable) aty.findViewById(R.id.tv_classname).getBackground()).getColor());
		assertEquals("五道口书店", text(aty, R.id.tv_posname));
		((EditText) aty.findViewById(R.id.et_content)).setText("湖边散步");
		aty.findViewById(R.id.btn_createok).performClick();
		TestSupport.waitFor(aty::isFinishing);
		assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
		// On success the screen closes with result 16 and starts the user's own 足迹 list.
		assertEquals(16, shadowOf(aty).getResultCode());
		Intent mine = started(aty, MymemInClassActivity.class);
		assertEquals("足迹", mine.getStringExtra("class_name"));
		assertEquals(Login.userid, mine.getStringExtra("user_id"));

		// The first entry in the user's 足迹 list is the memory just made. all_json holds the
		// server's record, coordinate round-trips WUDAOKOU, and the uploaded device picture's
		// stored name starts with "up".
		List<Map<String, String>> mems = Frag.getUserAllFrag(Login.userid, "足迹");
		JSONObject mem = new JSONObject(mems.get(0).get("all_json"));
		assertEquals("新湖h6", mem.getString("lemma"));
		assertEquals("湖边散步", mem.getString("content"));
		assertEquals(WUDAOKOU, mem.getString("coordinate"));
		assertTrue(mem.getJSONArray("images").getString(0).startsWith("up"));
	}

	@Test
	public void createOnExistingLemmaJoinsUploadedThenRecommendedNamesAndShares() throws Exception {
		TestSupport.loginNewUser("h6享");
		// The uploaded name goes into an older memory and is then passed to CreateActivity as a
		// recommended picture.
		String rec = TestSupport.uploadPicture(Color.GREEN);
		Frag.createFragWithLemma("老街h6", "足迹", Login.token, rec, "旧", "", "0", "1");
		String lemmaId = Lemma.createLemma(Login.token, "老街h6", "足迹").lemma_id;
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// With the Weixin package installed, sharing goes ahead and writes WXAPI logs.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		String local = picture("street.png");
		CreateActivity aty = create(lemmaId, "老街h6", local, rec);

		ViewGroup thumbs = (ViewGroup) aty.findViewById(R.id.ll_images);
		thumbs.getChildAt(1).performClick();
		Intent viewer = started(aty, ImagePagerActivity.class);
		assertEquals(Arrays.asList("file://" + local, "http://img.example/file/" + rec + "_300*300"), viewer.getStringArrayListExtra("image_urls"));
		assertEquals(1, viewer.getIntExtra("image_index", -1));

		((ToggleButton) aty.findViewById(R.id.tb_ifshare)).setChecked(true);
		((EditText) aty.findViewById(R.id.et_content)).setText("新 的&一天");
		aty.findViewById(R.id.btn_createok).performClick();
		TestSupport.waitFor(aty::isFinishing);
		assertEquals(16, shadowOf(aty).getResultCode());
		// When sharing is on, the screen shares to Weixin instead of starting the category list.
		assertNull(shadowOf(aty).getNextStartedActivity());
		assertFalse(ShadowLog.getLogsForTag("WXAPI").isEmpty());

		JSONObject mem = new JSONObject(Frag.getUserAllFrag(Login.userid, "足迹").get(0).get("all_json"));
		assertEquals("新 的&一天", mem.getString("content"));
		assertEquals(WUDAOKOU, mem.getString("coordinate"));
		assertEquals("1", mem.getString("shared"));
		// Images are stored as the uploaded device picture's name first, then the recommended name
		// unchanged.
		assertEquals(2, mem.getJSONArray("images").length());
		assertTrue(mem.getJSONArray("images").getString(0).startsWith("up"));
		assertEquals(rec, mem.getJSONArray("images").getString(1));
	}

	@Test
	public void failedCreateToastsAndKeepsInput() throws Exception {
		// Nobody is logged in, so the create request fails; the screen stays open with the typed
		// text and the chosen place still shown.
		CreateActivity aty = create(null, "失败h6", picture("fail.png"), null);
		((EditText) aty.findViewById(R.id.et_content)).setText("留着");
		aty.findViewById(R.id.btn_createok).performClick();
		TestSupport.waitFor(() -> "创建失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(aty.isFinishing());
		assertEquals("留着", text(aty, R.id.et_content));
		assertEquals("五道口书店", text(aty, R.id.tv_posname));
	}

	@Test
	public void result16BackOnTheMainScreenSwitchesToMyMemories() {
		TestSupport.loginNewUser("h6主");
		Login.UpdateLoginCache(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The add button only exists once MainActivity has finished its background setup.
		TestSupport.waitFor(() -> main.findViewById(R.id.ibtn_add) != null);
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		main.findViewById(R.id.ibtn_add).performClick();
		// Result 16 from the create flow switches the action bar from navigation item 0 to item 2.
		shadowOf(main).receiveResult(started(main, ChooseclassActivity.class), 16, null);
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
	}

	/** CreateActivity on 足迹 with one device picture and maybe a recommended one, 五道口书店 chosen. */
	private static CreateActivity create(String lemmaId, String lemma, String local, String rec) {
		// lemma_id may be null for a new lemma; the recommended list is always passed and is empty
		// when rec is null.
		Intent in = new Intent().putExtra("lemma_id", lemmaId).putExtra("lemmaname", lemma).putExtra("class_name", "足迹")
				.putStringArrayListExtra("choosen_pic_path", new ArrayList<String>(Arrays.asList(local)))
				.putStringArrayListExtra("choosen_pic_recomm", new ArrayList<String>(rec == null ? Arrays.<String>asList() : Arrays.asList(rec)));
		CreateActivity aty = Robolectric.buildActivity(CreateActivity.class, in).setup().get();
		// ll_pos starts ChooseposActivity, and its result is faked with the split WUDAOKOU fields,
		// so the screen shows 五道口书店 as the chosen place.
		aty.findViewById(R.id.ll_pos).performClick();
		String[] f = WUDAOKOU.split("\t");
		shadowOf(aty).receiveResult(started(aty, ChooseposActivity.class), Activity.RESULT_OK, new Intent().putExtra("lati", f[0])
				.putExtra("longi", f[1]).putExtra("pos_name", f[2]).putExtra("pos_addr", f[3]).putExtra("city", f[4]).putExtra("citycode", f[5]));
		return aty;
	}

	private static Search2createActivity search(String classid, String word) {
		Search2createActivity aty = Robolectric.buildActivity(Search2createActivity.class, new Intent().putExtra("classid", classid)).setup().get();
		((EditText) aty.findViewById(R.id.et_lemma)).setText(word);
		View create = aty.findViewById(R.id.ll_createlemma), exist = aty.findViewById(R.id.ll_lemmaexist);
		// The lemma lookup runs in the background; whichever panel becomes visible first means the
		// answer has arrived.
		TestSupport.waitFor(() -> create.getVisibility() == View.VISIBLE || exist.getVisibility() == View.VISIBLE);
		return aty;
	}

	private static ChoosepicActivity choosepic(String lemmaId) {
		Intent in = new Intent().putExtra("lemma_id", lemmaId).putExtra("lemmaname", "h6").putExtra("class_name", "事物");
		ChoosepicActivity aty = Robolectric.buildActivity(ChoosepicActivity.class, in).setup().get();
		GridView grid = (GridView) aty.findViewById(R.id.gv_whole);
		// The grid's adapter is set only after the picture rows are read in the background.
		TestSupport.waitFor(() -> grid.getAdapter() != null);
		return aty;
	}

	/** A picture file on the device, listed in its picture store with the given type, size and time. */
	private static String media(String name, String mime, int size, long modified) throws Exception {
		// The file is real, but the row records the size given here rather than the file's size,
		// so the size filter sees the declared number.
		String path = picture(name);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, path);
		row.put(MediaStore.Images.Media.MIME_TYPE, mime);
		row.put(MediaStore.Images.Media.SIZE, size);
		row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return path;
	}

	private static String picture(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Every test picture is a 40x30 red PNG.
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private static List<String> items(GridView grid) {
		List<String> ret = new ArrayList<String>();
		// The grid's items are file paths.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) ret.add((String) grid.getAdapter().getItem(i));
		return ret;
	}

	/** Taps the grid's cell for item i as it is shown. */
	private static void tap(GridView grid, int i) {
		// Idling lets the grid lay out its cells; getChildAt counts only visible cells, so the
		// first visible position is subtracted to reach item i.
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(i - grid.getFirstVisiblePosition()).performClick();
	}

	private static Intent started(Activity aty, Class<?> cls) {
		Intent in = shadowOf(aty).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return in;
	}

	/** Result 16 from the next screen closes this one with 16 too. */
	private static void assertUnwinds(Activity aty, Intent next) {
		// receiveResult calls the screen's onActivityResult as if next had returned code 16.
		shadowOf(aty).receiveResult(next, 16, null);
		assertTrue(aty.isFinishing());
		assertEquals(16, shadowOf(aty).getResultCode());
	}

	private static SearchView find(View v) {
		// Depth-first search that returns the first SearchView found, or null if there is none.
		if (v instanceof SearchView) return (SearchView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SearchView s = find(((ViewGroup) v).getChildAt(i));
			if (s != null) return s;
		}
		return null;
	}

	private static String text(Activity aty, int id) {
		return ((TextView) aty.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
