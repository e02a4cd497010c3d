/*
 * Lets the user pick a picture for an alarm and shows it as a thumbnail. Tapping the image opens a
 * list dialog that starts either a camera capture or a gallery pick. onActivityResult decodes the
 * result into sampleBitmap and opens a full-screen dialog where the picture can be turned in
 * 90-degree steps. OK puts the path and angle in the picture bundle, while Cancel restores the
 * previous angle. Either button then calls onResume, which rebuilds the thumbnail from that
 * bundle, from the alarm loaded by the "alarmid" argument, or from a default drawable. packStorage
 * hands the confirmed path and angle to the host activity.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class AddAlarmPhotoFragment extends Fragment {

	private TextView tv_photo;
	 /**
	  * thumbnail is the bitmap shown in iv_photo. sampleBitmap holds a newly picked or captured
	  * picture only while the rotate dialog is open.
	  */
	 private Bitmap thumbnail, sampleBitmap;
	private DBHandler db;
	/**
	 * Holds the picture confirmed with OK until onResume reads it back through the
	 * "bundleLastPicPath" and "bundleLastPicRotation" keys.
	 */
	private Bundle picture;
	private final String[] proj = { MediaStore.Images.Media.DATA };
	/**
	 * samplePicPath is the candidate picture being picked or rotated, and lastPicPath is the one
	 * confirmed for display and for packStorage.
	 */
	private String samplePicPath, lastPicPath;
	/**
	 * currentRotation is in degrees and moves in steps of 90. previousRotation keeps the old angle
	 * so Cancel can restore it. x and y are the pivot of the rotate animation.
	 */
	private int currentRotation, x, y, previousRotation;
	private Uri mImageCaptureUri;
	private Dialog fullScreenRotateDialog;
	private ImageView preview, iv_photo;
	private Context context;
	private Bundle extras;
	private int alarmId;
	private AlarmItem curr;
	private Resources res;
	private AlertDialog dialog;
	private MyUtility myUtil;
	private RelativeLayout rl_addalarmphotoparent;

	// --------------------------------------------------------------------------------

	public AddAlarmPhotoFragment() {
		// A retained instance keeps these fields across configuration changes, so a chosen picture
		// and its angle survive, for example, a screen rotation.
		setRetainInstance(true);
	}// constructor

	// --------------------------------------------------------------------------------

	@Override
	public void onLowMemory() {
		// onLowMemory can arrive before onResume has created the utility, so it is built here on
		// demand.
		if (myUtil == null) {
			myUtil = new MyUtility(context);
		}
		myUtil.clearMemory();
	}// method

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_add_alarm_photo,
				container, false);
		rl_addalarmphotoparent = (RelativeLayout) view
				.findViewById(R.id.rl_addalarmphotoparent);
		iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		tv_photo = (TextView) view.findViewById(R.id.tv_photo);
		iv_photo.setOnClickListener(iv_photoClick);

		return view;
	}// onCreateView

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		if (context == null) {
			context = getActivity().getApplicationContext();
		}// if
	}// method

	@Override
	public void onResume() {
		super.onResume();
		if (context == null) {
			context = getActivity().getApplicationContext();
		}// if
		// The arguments are read on every resume, so editing an existing alarm and creating a new
		// one are told apart here.
		extras = getArguments();

		if (myUtil == null) {
			myUtil = new MyUtility(context);
		}// if
		if (res == null) {
			res = context.getResources();
		}// if

		// With an "alarmid" argument, the alarm is loaded and its background colour is reused.
		// Otherwise a colour comes from assignColor.
		if (extras != null && extras.containsKey("alarmid")) {
			alarmId = extras.getInt("alarmid");
			db = new DBHandler(getActivity());
			curr = db.getAlarm(alarmId);
			rl_addalarmphotoparent.setBackgroundColor(curr
					.getBackgroundColor());
		}// if
		else {
			rl_addalarmphotoparent.setBackgroundColor(myUtil.assignColor());
		}// else

		// Order of sources: a picture confirmed in this screen comes first, then the stored
		// alarm's picture. Once lastPicPath is set, neither source is read again until OK clears
		// it.
		if (lastPicPath == null && picture != null) {
			lastPicPath = picture.getString("bundleLastPicPath");
			currentRotation = picture.getInt("bundleLastPicRotation", 0);
		}// if
		if (lastPicPath == null && curr != null && curr.getPicPath() != null) {
			lastPicPath = curr.getPicPath();
			currentRotation = curr.getPicRotation();
		}// if

		if (lastPicPath != null) {
			// The file is decoded down to the integer width and height resources so that a large
			// photo is not loaded at full size.
			thumbnail = MyUtility.decodeSampledBitmapFromFile(lastPicPath,
					res.getInteger(R.integer.addalarmphotowidth),
					res.getInteger(R.integer.addalarmphotoheight));
			// Fall back to the default background if the file can't be decoded.
			if (thumbnail == null) {
				thumbnail = MyUtility.decodeSampledBitmapFromResource(res,
						R.drawable.default_background,
						res.getInteger(R.integer.addalarmphotowidth),
						res.getInteger(R.integer.addalarmphotoheight));
				// The default drawable is shown unrotated, so a stored angle must not be applied
				// to it.
				currentRotation = 0;
			}// if
			// The angle is applied by building a rotated copy. For example, 90 degrees on a
			// 300x200 bitmap gives a 200x300 one.
			Matrix matrix = new Matrix();
			matrix.postRotate(currentRotation);
			try {
				thumbnail = Bitmap.createBitmap(thumbnail, 0, 0,
						thumbnail.getWidth(), thumbnail.getHeight(), matrix,
						false);
			}// try
			catch (Exception e) {
				// If the rotated copy cannot be built, thumbnail keeps the unrotated decoded
				// bitmap.
				Log.e("LANTATIX",
						"Ln 124: " + (e.getClass()) + " : " + e.getMessage());
			}// catch
			if (thumbnail == null) {
				thumbnail = MyUtility.decodeSampledBitmapFromResource(res,
						R.drawable.default_background,
						res.getInteger(R.integer.addalarmphotowidth),
						res.getInteger(R.integer.addalarmphotoheight));
			}// if
			iv_photo.setAdjustViewBounds(true);
			iv_photo.setImageBitmap(thumbnail);
		}// if
		else {
			// With no picture from any source, the default background is shown.
			thumbnail = MyUtility.decodeSampledBitmapFromResource(res,
					R.drawable.default_background,
					res.getInteger(R.integer.addalarmphotowidth),
					res.getInteger(R.integer.addalarmphotoheight));
			iv_photo.setImageBitmap(thumbnail);
		}// else

	}// method

	@Override
	public void onPause() {
		super.onPause();
	}// onPause

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resources are dropped and both bitmaps recycled so that their pixel memory is released
		// when the fragment is destroyed.
		res = null;
		db = null;
		myUtil = null;
		if (thumbnail != null) {
			thumbnail.recycle();
		}// if
		if (sampleBitmap != null) {
			sampleBitmap.recycle();
		}// if
		sampleBitmap = null;
		thumbnail = null;
		System.gc();
	}// onDestroy

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (context == null) {
			context = getActivity().getApplicationContext();
		}// if
	}// method

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Uri from a previous request is cleared before the new result is read.
		mImageCaptureUri = null;
		if (resultCode == Activity.RESULT_OK) {

			// The old angle is kept for Cancel, and the new picture starts at 0 degrees.
			previousRotation = currentRotation;
			currentRotation = 0;

			// PIC_CODE: picture picked from the gallery, CAM_CODE: picture taken with the camera
			switch (requestCode) {
			case Constants.PIC_CODE:
				mImageCaptureUri = data.getData();

				if (res == null) {
					res = getActivity().getResources();
				}// if

				if (samplePicPath == null) {
					Log.e("LANTATIX", "samplePicPath == null?");
				}// if

				try {
					// The gallery Uri is resolved to a file path through the MediaStore DATA
					// column. If that throws, a file Uri's path is used as the file path, and a
					// content Uri's picture is copied to a file of the app's own.
					samplePicPath = getRealPathFromURI(mImageCaptureUri);
				}// try
				catch (Exception e) {
					samplePicPath = mImageCaptureUri.getPath();
					if (ContentResolver.SCHEME_CONTENT.equals(mImageCaptureUri.getScheme())) {
						try {
							// The copy gets a file name made from the current milliseconds in the
							// app's files directory.
							samplePicPath = new File(context.getFilesDir(), System.currentTimeMillis() + ".jpg").getPath();
							InputStream in = context.getContentResolver().openInputStream(mImageCaptureUri);
							OutputStream out = new FileOutputStream(samplePicPath);
							byte[] buffer = new byte[8192];
							// Copies until read returns 0 or less, which covers -1 at the end of
							// the stream.
							for (int n; (n = in.read(buffer)) > 0;) {
								out.write(buffer, 0, n);
							}// for
							in.close();
							out.close();
						}// try
						catch (Exception e2) {
							// A failed copy leaves no path, so the else branch below falls back to
							// the default background.
							samplePicPath = null;
						}// catch
					}// if
					Log.e("LANTATIX", "In catch phrase, " + samplePicPath +" -- "+ (e.getClass()) + " : " + e.getMessage());
				}// catch
				
				try{
					if (samplePicPath != null) {
						// A path that exists but cannot be decoded also falls back to the default
						// background, so sampleBitmap is set on every path that does not throw.
						sampleBitmap = MyUtility.decodeSampledBitmapFromFile(
								samplePicPath,
								res.getInteger(R.integer.addalarmphotowidth),
								res.getInteger(R.integer.addalarmphotoheight));
		
						if (sampleBitmap == null) {
							sampleBitmap = MyUtility
									.decodeSampledBitmapFromResource(
											res,
											R.drawable.default_background,
											res.getInteger(R.integer.addalarmphotowidth),
											res.getInteger(R.integer.addalarmphotoheight));
						}// if
					}// if
					else {
						sampleBitmap = MyUtility.decodeSampledBitmapFromResource(
								res, R.drawable.default_background,
								res.getInteger(R.integer.addalarmphotowidth),
								res.getInteger(R.integer.addalarmphotoheight));
					}// else
				}// try
				catch(Exception e) {
					Log.e("LANTATIX", "Crash at onActivityResult ln 230: " + (e.getClass()) + " : " + e.getMessage());
				}// catch

				break;

			case Constants.CAM_CODE:
				// samplePicPath was set before the camera started, so the photo is read from that
				// file.
				if (samplePicPath != null) {
					sampleBitmap = MyUtility.decodeSampledBitmapFromFile(
							samplePicPath,
							res.getInteger(R.integer.addalarmphotowidth),
							res.getInteger(R.integer.addalarmphotoheight));

					if (sampleBitmap == null) {
						sampleBitmap = MyUtility
								.decodeSampledBitmapFromResource(
										res,
										R.drawable.default_background,
										res.getInteger(R.integer.addalarmphotowidth),
										res.getInteger(R.integer.addalarmphotoheight));
					}// if
				}// if
				else {
					sampleBitmap = MyUtility.decodeSampledBitmapFromResource(
							res, R.drawable.default_background,
							res.getInteger(R.integer.addalarmphotowidth),
							res.getInteger(R.integer.addalarmphotoheight));
				}// else
				prepareFullScreenRotateDialog();
				break;
			default:
				break;
			}// switch

			// With no sample bitmap, the default background goes straight into the thumbnail and
			// no rotate dialog opens.
			if (sampleBitmap == null) {
				try {
					thumbnail = MyUtility.decodeSampledBitmapFromResource(res,
							R.drawable.default_background,
							res.getInteger(R.integer.addalarmphotowidth),
							res.getInteger(R.integer.addalarmphotoheight));
					Log.e("LANTATIX", "sampleBitMap = null at onActivityResult ln 261.");
				}// try
				catch (Exception e) {
					Log.e("LANTATIX", "Crash at onActivityResult ln 216: " + (e.getClass()) + " : " + e.getMessage());
				}// catch
				iv_photo.setImageBitmap(thumbnail);
			}// if
			else {
				// Opens the rotate dialog for the picked picture.
				prepareFullScreenRotateDialog();
			}// else

		}// if

	}// onActivityResult

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs the new configuration. The retained instance keeps the state.
		Log.e("LANTATIX", "Configuration changed at fragment photo: " + newConfig.toString());
	}// method
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}// onSaveInstances

	// ------------------------------------------------------------------------------------

	private final OnClickListener iv_photoClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog theme is the style id stored in the myDialog integer resource.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(),
							res.getInteger(R.integer.myDialog)));

			builder.setTitle(R.string.addalarmphotodialogtitle);
			builder.setItems(R.array.addalarmphotodialog, addalarmphotodialogClick);
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.show();
		}// onClick

		// The which indices follow the item order of R.array.addalarmphotodialog: 0 is the camera,
		// 1 is the gallery. The request codes must match the cases in onActivityResult.
		private final DialogInterface.OnClickListener addalarmphotodialogClick = new DialogInterface.OnClickListener() {
			Intent intent;

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					intent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					if (intent
							.resolveActivity(getActivity().getPackageManager()) != null) {
						// Photos go to a folder under external storage, and mkdirs also creates
						// any missing parent folders.
						String path = Environment
								.getExternalStorageDirectory().getPath()
								+ "/media/images/lantatix/alarmplus/";
						boolean isExists = (new File(path)).exists();
						if (!isExists) {
							new File(path).mkdirs();
						}// if
						// The timestamp makes a file name that changes every second, and Locale.US
						// keeps the month abbreviation the same on every device locale.
						String photoTimeStamp = new SimpleDateFormat(
								"yyyy-MMM-dd-HH-mm-ss", Locale.US)
								.format(new Date());
						String fileName = photoTimeStamp + ".jpg";
						// The camera writes to the EXTRA_OUTPUT file, so the CAM_CODE case of
						// onActivityResult decodes from samplePicPath set here rather than from
						// the result intent.
						samplePicPath = path + fileName;

						mImageCaptureUri = Uri.fromFile(new File(samplePicPath));
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								mImageCaptureUri);
						// Memory is cleared before the camera app takes the foreground.
						myUtil.clearMemory();
						startActivityForResult(intent, Constants.CAM_CODE);
					}// if
					else {
						Toast.makeText(getActivity(),
								res.getString(R.string.addalarmphotonocamera),
								Toast.LENGTH_LONG).show();
					}// else
					break;
				case 1:
					// A GET_CONTENT request for any image type, shown through a chooser with its
					// own title.
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					myUtil.clearMemory();
					if (intent.resolveActivity(getActivity()
							.getPackageManager()) != null) {
						startActivityForResult(
								Intent.createChooser(
										intent,
										res.getString(R.string.addalarmphotoselectdialogtitle)),
								Constants.PIC_CODE);
					}// if
					else {
						Toast.makeText(getActivity(),
								res.getString(R.string.addalarmphotonopicselect),
								Toast.LENGTH_LONG).show();
					}// else
					break;
				default:
					break;
				}// switch
				// The list dialog closes after every choice, including when no app was found and
				// only a toast was shown.
				dialog.dismiss();
			}// onClick
		};// OnClickListener
	};// iv_photoClick

	// --------------------------------------------------------------------------------

	public String getRealPathFromURI(Uri contentUri) {
		// Only the DATA column is queried, and the first row's value is returned. Any exception
		// thrown here is handled by the fallback in onActivityResult.
		@SuppressWarnings("deprecation")
		Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null,
				null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}// getRealPath

	// --------------------------------------------------------------------------------

	public Bundle packStorage() {
		// The host must be AddAlarmActivity. The storage bundle gets lastPicPath, so a picture
		// appears there only after OK and the onResume that follows.
		Bundle b = ((AddAlarmActivity) getActivity()).getStorage();
		b.putString("_picPath", lastPicPath);
		b.putInt("_picRotation", currentRotation);
		return b;
	}// packstorage

	// ---------------------------------------------------------------------------------

	private void prepareFullScreenRotateDialog() {
		// The CAM_CODE case of onActivityResult and the branch after its switch both call this,
		// so the isShowing check keeps it to one dialog instead of stacking a second one.
		if (fullScreenRotateDialog == null
				|| !fullScreenRotateDialog.isShowing()) {
			// android.R.style.Theme fills the whole screen with the dialog.
			fullScreenRotateDialog = new Dialog(getActivity(),
					android.R.style.Theme);
			// Window features must be requested before setContentView.
			fullScreenRotateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Touches outside do not close it, so only OK, Cancel or the back key end it.
			fullScreenRotateDialog.setCanceledOnTouchOutside(false);
			fullScreenRotateDialog.setContentView(R.layout.fullscreenrotatedialog);

			// The preview is shown unrotated, so the angle starts at 0 to match it.
			currentRotation = 0;

			preview = (ImageView) fullScreenRotateDialog.findViewById(R.id.preview);
			preview.setImageBitmap(sampleBitmap);
			ImageView iv_rotateLeft = (ImageView) fullScreenRotateDialog.findViewById(R.id.iv_rotateLeft);
			ImageView iv_rotateRight = (ImageView) fullScreenRotateDialog.findViewById(R.id.iv_rotateRight);
			ImageView iv_ok = (ImageView) fullScreenRotateDialog.findViewById(R.id.iv_ok);
			final ImageView iv_cancel = (ImageView) fullScreenRotateDialog.findViewById(R.id.iv_cancel);

			iv_rotateLeft.setOnClickListener(rotateClickListener);
			iv_rotateRight.setOnClickListener(rotateClickListener);
			iv_ok.setOnClickListener(dialogClickListener);
			iv_cancel.setOnClickListener(dialogClickListener);
			// The back key cancels the dialog as the Cancel button does.
			fullScreenRotateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					iv_cancel.performClick();
				}
			});
			fullScreenRotateDialog.show();
		}// if
	}// prepareFullScreenRotateDialog

	// ---------------------------------------------------------------------------------
	private final OnClickListener dialogClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_ok:
				// lastPicPath is cleared so that onResume takes the new path and angle from the
				// picture bundle.
				if (picture == null) {
					picture = new Bundle();
				}// if
				lastPicPath = null;
				picture.putString("bundleLastPicPath", samplePicPath);
				picture.putInt("bundleLastPicRotation", currentRotation);
				break;
			case R.id.iv_cancel:
				// Cancel leaves the picture bundle as it was, so onResume shows the earlier choice
				// again with its restored angle.
				samplePicPath = null;
				currentRotation = previousRotation;
				break;
			default:
				break;
			}// switch
			// The sample bitmap is recycled after either button, since onResume decodes the
			// thumbnail again from the file.
			if (sampleBitmap != null) {
				sampleBitmap.recycle();
				sampleBitmap = null;
			}// if

			fullScreenRotateDialog.dismiss();
			// onResume is called directly to refresh the thumbnail once the dialog is gone.
			onResume();
		}// method
	};// onClickListener

	// ---------------------------------------------------------------------------------
	private final OnClickListener rotateClickListener = new OnClickListener() {
		RotateAnimation rotate;

		@Override
		public void onClick(View v) {
			// The animation turns about the centre of the preview.
			x = preview.getMeasuredWidth() / 2;
			y = preview.getMeasuredHeight() / 2;
			switch (v.getId()) {
			case R.id.iv_rotateRight:
				// Right steps go 0, 90, 180, 270, 360. From 360 the default case gives 90, so each
				// step animates from currentRotation - 90 to currentRotation, for example 270 to
				// 360.
				switch (currentRotation) {
				case 0:
					currentRotation = 90;
					break;
				case 90:
					currentRotation = 180;
					break;
				case 180:
					currentRotation = 270;
					break;
				case 270:
					currentRotation = 360;
					break;
				default:
					currentRotation = 90;
					break;
				}// switch
				rotate = new RotateAnimation(currentRotation - 90,
						currentRotation, x, y);
				break;

			case R.id.iv_rotateLeft:
				// Left steps go 0, 270, 180, 90, 0, and each animates from currentRotation + 90,
				// for example 360 to 270 when starting from 0. A stored 360 hits the default case
				// and becomes 270.
				switch (currentRotation) {
				case 0:
					currentRotation = 270;
					break;
				case 270:
					currentRotation = 180;
					break;
				case 180:
					currentRotation = 90;
					break;
				case 90:
					currentRotation = 0;
					break;
				default:
					currentRotation = 270;
					break;
				}// switch
				rotate = new RotateAnimation(currentRotation + 90,
						currentRotation, x, y);
				break;
			default:
				break;
			}// switch

			rotate.setDuration(500);
			// fillAfter holds the preview at the end angle. The animation does not change the view
			// itself, and only currentRotation is saved.
			rotate.setFillAfter(true);
			preview.startAnimation(rotate);
		}// onClick
	};// rotateClickListener

}// class
