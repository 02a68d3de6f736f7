/*
 * Lets the user pick a gallery image or take a camera photo, shows it in a CropView, and on
 * confirm crops it, saves the crop as a JPEG in the external cache and returns that file's path as
 * the activity result. The source is chosen by an int extra whose values double as request codes,
 * so launchMediaIntent and onActivityResult branch on the same constants. Camera photos are
 * decoded down-sampled to the image view's size and rotated from EXIF data; gallery picks are
 * loaded whole through MediaStore. imageFile and imageUri are kept across recreation,
 * isInValidImage makes the confirm button reopen the picker, and isImageDownloading blocks confirm
 * while the application's image loader is fetching.
 */
package com.belrinia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lyft.android.scissors.CropView;
import com.belrinia.imagezoom.TouchImageView;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPProgressBar;
import com.belrinia.views.RPSquareProgressDialog;
import com.belrinia.views.RPSquareTwoButtonDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Hashtable;

public class RPUploadImageActivityCopy extends Activity implements
		View.OnClickListener, RPApplication.VolleyImageDownloadListener,
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	/**
	 * Used both as values of the PROFILE_REQUEST_CODE extra and as startActivityForResult request
	 * codes, so results are matched against the same numbers.
	 */
	public static final int IMAGE_REQUEST_FROM_GALLERY = 0;
	public static final int IMAGE_REQUEST_FROM_CAMERA = 1;
	public static final String PROFILE_REQUEST_CODE = "rpupload_image_request_code";
	public static final String UPLOAD_IMAGE_PATH = "upload_image_path_intent_key";
	public static final int IMAGE_REQUEST = 10;
	/**
	 * Overwritten in onCreate from the launching intent; gallery is the value used when the extra
	 * is absent.
	 */
	private int imageRequestCode = IMAGE_REQUEST_FROM_GALLERY;
	private int PICK_IMAGE_REQUEST = 1;
	private TouchImageView imageViewUpload = null;
	private RelativeLayout imageViewContainer = null;
	private RelativeLayout cropLayer = null;
	private RelativeLayout topLayer = null;
	private File imageFile = null;
	private Uri imageUri = null;
	/**
	 * Set by displayErrorMessage; while true, the positive button relaunches the picker instead of
	 * cropping.
	 */
	private boolean isInValidImage = false;
	private RPProgressBar rpProgressBar;
	private static final int DIALOG_IMAGE_DOWNLOAD = 1;
	private RPApplication application;
	private CropView cropImageView;
	private ImageButton btPositiveButton = null;
	private String imageUrl = null;
	/**
	 * True from a fromCache miss until onDownLoad; while true, the positive button only shows a
	 * wait message.
	 */
	private boolean isImageDownloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_image_copy);
		application = (RPApplication) getApplication();
		// The launching intent must carry extras, since getExtras() is dereferenced directly;
		// getInt returns 0 (gallery) if only the key is missing.
		imageRequestCode = getIntent().getExtras().getInt(
				RPUploadImageActivityCopy.PROFILE_REQUEST_CODE);
		btPositiveButton = ((ImageButton) findViewById(R.id.bt_upload_activity_positive));
		imageViewUpload = ((TouchImageView) findViewById(R.id.image_container));
		imageViewContainer = ((RelativeLayout) findViewById(R.id.rl_image_view_crop));
		topLayer = ((RelativeLayout) findViewById(R.id.rl_top_container));
		cropLayer = ((RelativeLayout) findViewById(R.id.image_view));
		rpProgressBar = (RPProgressBar) findViewById(R.id.pb_image_view);
		cropImageView = (CropView) findViewById(R.id.iv_crop);
		btPositiveButton.setOnClickListener(this);
		findViewById(R.id.bt_upload_activity_negative).setOnClickListener(this);

		setCropViewProperties();
		final View v = findViewById(R.id.main_layout);
		// The listener does nothing but detach itself after the first global layout pass.
		v.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// removeGlobalOnLayoutListener is the name available below API 16; later
						// versions use removeOnGlobalLayoutListener.
						if (Build.VERSION.SDK_INT < 16) {
							v.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});

		// The camera file path or the picked image's Uri survives recreation; the picker is not
		// relaunched, and showImage shows that picture again.
		if (savedInstanceState != null) {
			Log.i("Ripple",
					getClass().getName() + " onCreate savedInstanceState");
			if (savedInstanceState.containsKey("imageFile")
					&& savedInstanceState.getString("imageFile") != null) {
				imageFile = new File(savedInstanceState.getString("imageFile"));
			}
			if (imageFile != null) {
				Log.i("Ripple ",
						getClass().getName() + "imageFile "
								+ imageFile.getAbsolutePath());
			}
			// Stays null when no Uri was saved; if imageFile is also null, showImage leaves the
			// crop view empty.
			imageUri = savedInstanceState.getParcelable("imageUri");
			showImage();

		} else {
			launchMediaIntent();
		}
	}

	private void setCropViewProperties() {
	}

	/**
	 * Prefers the camera file over the Uri. The file is decoded against the TouchImageView's size
	 * and EXIF-rotated, while the Uri is loaded at full size. Running out of memory closes the
	 * screen; any other error marks the image invalid and shows a toast.
	 */
	private void showImage() {
		try {
			if (imageFile != null) {
				Bitmap bitmap = decodeSampledBitmapFromFile(
						imageFile.getAbsolutePath(),
						getImageWidth(imageViewUpload),
						getImageHeight(imageViewUpload));
				bitmap = correctOrientation(bitmap, imageFile.getAbsolutePath());
				cropImageView.setImageBitmap(bitmap);
			} else if (imageUri != null) {
				cropImageView.setImageBitmap(MediaStore.Images.Media.getBitmap(
						getContentResolver(), imageUri));
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			RPUtility.CCDisplayLog("Ripple showImage OutOfMemoryError");
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			displayErrorMessage();
			RPUtility.CCDisplayLog("Ripple showImage Exception");
		}

	}

	/**
	 * Starts the picker or camera with imageRequestCode as the request code. If no app can handle
	 * the intent, or any other error occurs, the activity finishes. Codes other than the two
	 * constants start nothing.
	 */
	private void launchMediaIntent() {
		switch (imageRequestCode) {
		case IMAGE_REQUEST_FROM_GALLERY:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			try {
				startActivityForResult(intent, imageRequestCode);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				RPUtility.DisplayRippleToastMessage(getApplicationContext(),
						"No Gallery app found");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
			break;

		case IMAGE_REQUEST_FROM_CAMERA:
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Kept in the field before launching so onActivityResult, showImage and
			// onSaveInstanceState know where the camera was told to write.
			imageFile = getImageFile();
			intent1.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(imageFile));
			try {
				startActivityForResult(intent1, imageRequestCode);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				RPUtility.DisplayRippleToastMessage(getApplicationContext(),
						"No Camera found");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * A cancelled result from either source closes this screen with RESULT_CANCELED. A gallery
	 * result needs non-null data, and a camera result relies on imageFile set in
	 * launchMediaIntent. Other combinations only log.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		RPUtility.CCDisplayLog("Ripple onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (requestCode == IMAGE_REQUEST_FROM_GALLERY
				&& resultCode == RESULT_OK && data != null) {
			try {
				Uri uri = data.getData();
				Bitmap bitmap = null;
				try {
					bitmap = MediaStore.Images.Media.getBitmap(
							getContentResolver(), uri);
					cropImageView.setImageBitmap(bitmap);
					// Recorded only after a successful decode, so recreation reloads just a
					// picture that was actually shown.
					imageUri = uri;
					isInValidImage = false;
				} catch (IOException e) {
					e.printStackTrace();
					displayErrorMessage();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				displayErrorMessage();
			}
		} else if (requestCode == IMAGE_REQUEST_FROM_CAMERA
				&& resultCode == RESULT_OK) {
			try {
				// Targets the TouchImageView's measured limits, not the CropView's, so a large
				// photo is sampled down before it reaches the crop view.
				Bitmap bitmap = decodeSampledBitmapFromFile(
						imageFile.getAbsolutePath(),
						getImageWidth(imageViewUpload),
						getImageHeight(imageViewUpload));
				bitmap = correctOrientation(bitmap, imageFile.getAbsolutePath());
				cropImageView.setImageBitmap(bitmap);
				isInValidImage = false;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				RPUtility.CCDisplayLog("Ripple Image onActivityResult OutOfMemoryError");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				displayErrorMessage();
				RPUtility.CCDisplayLog("Ripple Image onActivityResult Exception");
			}
		}
		RPUtility.CCDisplayLog("Image onActivityResultRequest " + requestCode + " Result "
				+ resultCode);

	}

	/**
	 * Rotates by the EXIF orientation tag: 6 needs 90°, 3 needs 180°, 8 needs 270°, and other
	 * values keep an identity matrix. Any Throwable, such as an unreadable file, leaves the input
	 * bitmap as the result.
	 */
	private Bitmap correctOrientation(Bitmap bitmap, String sourcePath) {
		int orientation;
		try {
			ExifInterface exif = new ExifInterface(sourcePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			if (orientation == 6) {
				matrix.postRotate(90);
			} else if (orientation == 3) {
				matrix.postRotate(180);
			} else if (orientation == 8) {
				matrix.postRotate(270);
			}
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true); // rotating bitmap
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Marks the selection invalid so the next positive click reopens the picker.
	 */
	private void displayErrorMessage() {
		isInValidImage = true;
		Toast.makeText(getApplicationContext(),
				"No Image found or a invalid image was selected",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_upload_activity_positive:
			if (!isImageDownloading) {
				if (isInValidImage) {
					launchMediaIntent();
					return;
				}
				imageViewContainer.buildDrawingCache();
				// Returns the part of the image inside the crop window as a new bitmap.
				Bitmap bitmap = cropImageView.crop();

				Intent intent = new Intent();

				// Null when saving fails; the result is still RESULT_OK, with a null path extra.
				String filePath = saveBitmap(bitmap);
				intent.putExtra(UPLOAD_IMAGE_PATH, filePath);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// Reached only while a download started through fromCache has not yet reported
				// back to onDownLoad.
				application.setupToastMessage(this, null, "Please wait", null,
						Toast.LENGTH_LONG, this);
			}
			break;
		case R.id.bt_upload_activity_negative:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Picks a power-of-two sample size that keeps the decoded width at least 300. For a
	 * 2000-pixel-wide image, 2000/1/2=1000 gives scale 2, 2000/2/2=500 gives 4, and 2000/4/2=250
	 * stops, so the decoded width is 500.
	 */
	private Bitmap scaleBitmap(File f) {
		Bitmap b = null;

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			int scale = 1;
			while ((o.outWidth / scale / 2) >= 300) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
		} catch (FileNotFoundException e) {
		}

		return b;
	}

	/**
	 * Writes to temp.jpg in the external cache, the same path getImageFile gives the camera, so
	 * the crop replaces the captured photo. Returns the absolute path, or null if any step throws.
	 */
	private String saveBitmap(Bitmap croppedImage) {
		String filePath = null;
		FileOutputStream fileoutputstream = null;
		try {
			File f = new File(getExternalCacheDir(), "temp.jpg");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100. The whole JPEG is built in memory first, then written to the file in a
			// single call.
			croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();
			fileoutputstream = new FileOutputStream(f);
			fileoutputstream.write(bitmapdata);
			filePath = f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileoutputstream != null) {
					fileoutputstream.flush();
					fileoutputstream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return filePath;
	}

	/**
	 * Releases memory used by the view
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageViewUpload != null) {
			imageViewUpload.setLocalImageBitmap(null);
		}
	}

	/**
	 * Always the same fixed path. A failed createNewFile is only logged, and the File object is
	 * returned either way.
	 */
	private File getImageFile() {
		File imageFile = null;

		imageFile = new File(getExternalCacheDir(), "temp.jpg");

		try {
			imageFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imageFile;
	}

	/**
	 * The listener is wrapped in a WeakReference before it goes to the application's loader.
	 * Results arrive through fromCache and onDownLoad.
	 */
	private void startDownloadImage(String URL) {

		WeakReference<RPApplication.VolleyImageDownloadListener> imageDownloadListener = new WeakReference<RPApplication.VolleyImageDownloadListener>(
				this);
		imageViewUpload.setImageUrl(URL,
				application.getImageLoader(imageDownloadListener),
				new Hashtable<String, String>());
	}

	/**
	 * Ends the downloading state whatever the outcome; a null bitmap leaves isInValidImage
	 * unchanged.
	 */
	@Override
	public void onDownLoad(Bitmap bitmap) {
		rpProgressBar.setVisibility(View.GONE);
		isImageDownloading = false;
		if (bitmap != null) {
			isInValidImage = false;
			RPUtility.CCDisplayLog("onImageDownloadCompleteCallback bitmap!=null");
		}
	}

	/**
	 * A null bitmap means no cached copy, so a fetch is pending: show progress and block confirm
	 * until onDownLoad. A cached bitmap clears the invalid flag at once.
	 */
	@Override
	public void fromCache(Bitmap bitmap) {
		if (bitmap == null) {
			application.setupToastMessage(this, null, "Fetching Image", null,
					Toast.LENGTH_LONG, this);
			rpProgressBar.setVisibility(View.VISIBLE);
			isImageDownloading = true;
		} else {
			isInValidImage = false;
		}

	}

	/**
	 * Only cancelling an RPSquareProgressDialog closes the screen; other dialogs are ignored here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog instanceof RPSquareProgressDialog) {
			finish();
		}
	}

	/**
	 * For the image-download dialog type, button action type 1 starts the download when imageUrl
	 * is set, and any other action finishes the activity.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof RPSquareTwoButtonDialog) {
			RPSquareTwoButtonDialog squareOptionsTwoButtonDialog = (RPSquareTwoButtonDialog) dialog;
			if (squareOptionsTwoButtonDialog.getDialogType() == DIALOG_IMAGE_DOWNLOAD) {
				if (squareOptionsTwoButtonDialog.getButtonActionType() == 1) {
					if (imageUrl != null)
						startDownloadImage(imageUrl);

				} else {
					finish();
				}
			}
		}

	}

	/**
	 * The keys match those read back in onCreate; absent values are simply not stored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (imageFile != null) {
			outState.putString("imageFile", imageFile.getAbsolutePath());
		}
		if (imageUri != null) {
			outState.putParcelable("imageUri", imageUri);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("Ripple",
				getClass().getName() + " onRestoreInstanceState");
	}

	/**
	 * Two passes: the first decodes only the bounds into options, and the second decodes pixels
	 * with the computed inSampleSize.
	 */
	private static Bitmap decodeSampledBitmapFromFile(String imagePath,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);

	}

	/**
	 * Example: a 4000x3000 image with a 1080x1920 target gives heightRatio round(1.56)=2 and
	 * widthRatio round(3.70)=4, so it starts at 2. Then 12,000,000/4 = 3,000,000 is not above the
	 * cap of 1080*1920*2 = 4,147,200, so the result stays 2. An image within both bounds returns
	 * 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		// Image dimensions
		final int height = options.outHeight;
		final int width = options.outWidth;

		int insamplesize = 1;

		// If either dimension is larger than the requested dimension, we have
		// to
		// scale it down.
		if (height > reqHeight || width > reqWidth) {

			// Calculate scale based on requested dimensions
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Take the smaller of the two ratios
			insamplesize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// Keep increasing the sample size until the decoded pixel count
			// is at most twice the requested pixel count
			final float totalPixels = (float) (width * height);
			final float totalReqPixelsCap = (float) ((reqWidth * reqHeight) << 1);

			while (totalPixels / (float) (insamplesize * insamplesize) > totalReqPixelsCap) {
				insamplesize++;
			}
		}
		return insamplesize;
	}

	/**
	 * Falls back in three steps: the positive layout width, then ImageView's mMaxWidth read by
	 * reflection, then the screen width. MATCH_PARENT and WRAP_CONTENT are negative, so they skip
	 * the first step.
	 */
	private static int getImageWidth(ImageView imageview) {
		int width = 0;
		final DisplayMetrics displayMetrics = imageview.getContext()
				.getResources().getDisplayMetrics();
		final ViewGroup.LayoutParams layoutparams = imageview.getLayoutParams();
		int layoutParamValue=layoutparams.width;
		// Get ImageView's layout width
		width = layoutParamValue;
		if (width<=0) {
			width=getFieldValue(imageview, "mMaxWidth"); 
		}
		if (width<=0) {
			width = displayMetrics.widthPixels;
		}
		return width;
	}

	/**
	 * Same fallback chain as getImageWidth, using the layout height, mMaxHeight and the screen
	 * height.
	 */
	private static int getImageHeight(ImageView imageview) {
		int height = 0;
		final DisplayMetrics displayMetrics = imageview.getContext()
				.getResources().getDisplayMetrics();
		final ViewGroup.LayoutParams layoutparams = imageview.getLayoutParams();
		int layoutParamValue=layoutparams.height;
		// Get ImageView's layout height
		height = layoutParamValue;
		if (height<=0) {
			height=getFieldValue(imageview, "mMaxHeight"); 
		}
		if (height<=0) {
			height = displayMetrics.heightPixels;
		}
		
		return height;
	}
	
	/**
	 * Reads the named field as declared on ImageView, not on the object's own class. It returns 0
	 * when the lookup or read throws, or when the value is 0, negative or Integer.MAX_VALUE, so
	 * callers go on to the screen size.
	 */
	private static int getFieldValue(Object object,
            String fieldName) {
		int dimensionValue = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = ((Integer) field.get(object)).intValue();
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				dimensionValue = fieldValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dimensionValue;
	 }
}
