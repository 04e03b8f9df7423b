/*
 * Shows the image files returned by G.getFileList() as swipeable full-screen pages, and lets the
 * user delete or inspect the current one. ViewPagerAdapter fills the shared fileList array and
 * creates a ZoomImageView for each page. It then starts an ImageLoader task that decodes a
 * downsampled bitmap off the UI thread and sets it in onPostExecute. After a confirmed delete, the
 * list is re-read and notifyDataSetChanged makes getItemPosition discard the pages so they are
 * rebuilt; the activity finishes once the list is empty. The info button reads only the image
 * bounds to build its dialog.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class PhotosPreview extends AppCompatActivity{
	ViewPager viewPager;
	ViewPagerAdapter adapter;
	/**
	 * Shared by the adapter and both button handlers; init() replaces it, so an index from
	 * viewPager.getCurrentItem() is only valid against the array current at that moment.
	 */
	File[] fileList;
	ImageView imageViewR;
	ImageView imageViewL;
	LinearLayout previewTop;
	LinearLayout previewBottom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photos_preview);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		adapter = new ViewPagerAdapter();
		if(viewPager != null){
			// One page on each side stays instantiated, each holding its own decoded bitmap.
			viewPager.setOffscreenPageLimit(1);
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(0);
			imageViewL = (ImageView) findViewById(R.id.imageViewL);
			imageViewR = (ImageView) findViewById(R.id.imageViewR);
			previewTop = (LinearLayout) findViewById(R.id.preview_top);
			previewBottom = (LinearLayout) findViewById(R.id.preview_buttom);
		}
	}
	//ゴミ箱ボタンが押された時の処理
	public void image_delete_click(View v){
		try{
			new AlertDialog.Builder(PhotosPreview.this)
					.setTitle(R.string.delete_file_title)
					.setMessage(R.string.delete_file_message)
					.setIcon(android.R.drawable.ic_menu_delete)
					.setPositiveButton(R.string.delete_file_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Deletes the file on the current page, then re-reads the list before
							// notifying, because getCount and instantiateItem must index the fresh
							// array when the pages are rebuilt.
							fileList[viewPager.getCurrentItem()].delete();
							adapter.init();
							adapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.delete_file_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					})
					.show();
		}catch(Exception e){
		}
	}
	//画像情報ボタンが押された時の処理
	public void image_info_click(View v){
		File file = fileList[viewPager.getCurrentItem()];
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		String infoText;
		Resources res = getResources();
		// Size divides by 1000 as integers before the float division, so 2,500,999 bytes becomes
		// 2500 and prints as 2.50MB; the path line shows the DCIM/3DCamera folder under external
		// storage, not the file's own path.
		infoText = String.format(
				(res.getString(R.string.info_file_name) + "\n\t\t%s\n"
						+res.getString(R.string.info_file_size) + "\n\t\t%.2fMB\n"
						+res.getString(R.string.info_file_resolution) + "\n\t\t%d x %d\n"
						+res.getString(R.string.info_file_path) + "\n\t\t%s"),
				file.getName(),file.length()/1000/1000.0f,
				options.outWidth,options.outHeight,
				Environment.getExternalStorageDirectory() + "/DCIM/3DCamera");
		AlertDialog.Builder builder = new AlertDialog.Builder(PhotosPreview.this);
		builder.setMessage(infoText)
				.setTitle(R.string.info_file_title)
				.setIcon(android.R.drawable.presence_online)
				.show();
	}
	class ViewPagerAdapter extends PagerAdapter{
		public ViewPagerAdapter(){
			init();
		}
		public void init(){
			fileList = G.getFileList();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ZoomImageView imageView = new ZoomImageView(PhotosPreview.this);
			ImageLoader loader = new ImageLoader(imageView);
			loader.execute(fileList[position]);
			// The position tag is what getItemPosition checks, so every page built here is
			// reported as POSITION_NONE after a data change.
			imageView.setTag(position);
			container.addView(imageView);
			return imageView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ZoomImageView imageView = (ZoomImageView)object;
			imageView.setImageBitmap(null);
			container.removeView(imageView);
		}
		@Override
		public int getCount() {
			return fileList.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getItemPosition(Object object) {
			if(fileList != null){
				if(fileList.length == 0){
					finish();
				}
			}
			ZoomImageView imageView = (ZoomImageView)object;
			// Untagged views keep their place; tagged ones, which every page from instantiateItem
			// is, are dropped and rebuilt at their current index.
			if(imageView.getTag() == null){
				return POSITION_UNCHANGED;
			}else{
				return POSITION_NONE;
			}
		}
	}
	class ImageLoader extends AsyncTask{
		ZoomImageView imageView;
		BitmapFactory.Options options;
		public ImageLoader(ZoomImageView imageView){
			this.imageView = imageView;
			options = new BitmapFactory.Options();
		}
		//縮小率を決めて画像を読み込む
		@Override
		protected Object doInBackground(Object[] params) {
			int longerSide=0;
			options.inJustDecodeBounds = true;
			// Probes sample sizes 8, 4, 2 and 1 with bounds-only decodes, stopping once the
			// reported longer side exceeds 1920; inSampleSize keeps the last value tried, e.g. 8
			// if the first probe already reports more than 1920, or 1 if no probe does.
			for(int i=3;longerSide<=1920 && i>=0;i--){
				options.inSampleSize = (int)Math.pow(2, i);
				BitmapFactory.decodeFile(((File)params[0]).getAbsolutePath(), options);
				longerSide = Math.max(options.outWidth, options.outHeight);
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(((File)params[0]).getAbsolutePath(), options);
		}
		//描画処理
		@Override
		protected void onPostExecute(Object result) {
			if(result!=null){
				imageView.setImageBitmap((Bitmap)result);
			}
		}
	}
}
