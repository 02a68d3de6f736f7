package com.belrinia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrinia.imagezoom.PhotoViewAttacher;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPRoundedCornerCardView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class RPUploadImageActivity extends Activity implements View.OnClickListener {

	private static final String PROFILE_REQUEST_CODE = "rpupload_image_request_code";
	private int imageRequestCode = 0;// 0 from Gallery, 1 from camera
	private static final int IMAGE_REQUEST_FROM_GALLERY = 0;
	private static final int IMAGE_REQUEST_FROM_CAMERA = 1;

	private static final String UPLOAD_IMAGE_PATH = "upload_image_path_intent_key";

	private ImageView imageViewUpload = null;
	private RelativeLayout roundedCorner = null;
	private RPRoundedCornerCardView cropLayer = null;
	private File imageFile = null;
	private boolean isInValidImage = false;
	private Button btPositiveButton = null;

	/**
	 * This methods returns a down sampled bitmap using the image file path
	 * supplied based on the expected bitmap width and high
	 * 
	 * @param filename
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private static Bitmap decodeSampledBitmapFromFile(String filename,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass only fills outWidth/outHeight and allocates no pixels. The second decode
		// reuses the same options with inSampleSize set.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * This method returns down sample size of an image using its height and
	 * width
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images already within the requested size keep sample size 1. A bounds decode that failed
		// leaves non-positive dimensions, which also end here.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int yRatio = Math.round((float) height / (float) reqHeight);
			final int xRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = yRatio < xRatio ? yRatio : xRatio;

			// This offers some additional logic in case the image has a
			// strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we need to
			// determine
			// the real amount of pixels by multiplying its height and width.
			final float totalPixels = width * height;

			// The ratio of the two is needed to calculate the total pixels
			// given
			// the inSampleSize. So we can then determine if it will fit in
			// memory.
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			// Steps up the sample size until the decoded pixel count is at most twice the
			// requested area. Example: an 8000x1000 panorama with a 1000x1000 request gives ratios
			// 1 and 8, so the loop starts at 1. The cap is 2,000,000 pixels: 8,000,000/1 is over
			// the cap, and 8,000,000/4 equals it, so the result is 2.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	private static int getImageWidth(ImageView testImageView) {
		int width = 0;
		// Check for some values, like the layout params width
		Context context = testImageView.getContext();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = testImageView.getLayoutParams();
		int imageWidth = params.width;
		// Fallback order is layout width, then the view's max width, then screen width.
		// MATCH_PARENT and WRAP_CONTENT are negative, so they skip ahead, and the result is always
		// taken from a positive source when the display has one.
		if (imageWidth <= 0) {
			imageWidth = getFieldValue(testImageView, "mMaxWidth");
		}
		if (imageWidth <= 0) {
			imageWidth = metrics.widthPixels;
		}
		width = imageWidth;
		return width;
	}

	private static int getImageHeight(ImageView testImageView) {
		int height = 0;
		// Check for some values, like the layout params height
		Context context = testImageView.getContext();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = testImageView.getLayoutParams();

		int imageHeight = params.height;
		if (imageHeight <= 0) {
			imageHeight = getFieldValue(testImageView, "mMaxHeight");
		}
		if (imageHeight <= 0) {
			imageHeight = metrics.heightPixels;
		}
		height = imageHeight;
		return height;
	}

	private static int getFieldValue(Object object, String fieldName) {
		int fieldValue = 0;
		try {
			// The field is always looked up on ImageView itself. Any failure (missing field,
			// access or cast) is logged and yields 0.
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldVal = (Integer) field.get(object);
			// Integer.MAX_VALUE is rejected along with non-positive values, so an unbounded max
			// returns 0 and the caller falls through to the screen size.
			if (fieldVal > 0 && fieldVal < Integer.MAX_VALUE) {
				fieldValue = fieldVal;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fieldValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// A missing key reads as 0, which selects the gallery. The extras bundle itself must be
		// present.
		imageRequestCode = extras.getInt(PROFILE_REQUEST_CODE);

		setContentView(R.layout.activity_upload_image);

		btPositiveButton = (Button) findViewById(R.id.bt_upload_activity_positive);
		btPositiveButton.setOnClickListener(this);
		findViewById(R.id.bt_upload_activity_negative).setOnClickListener(this);
		imageViewUpload = (ImageView) findViewById(R.id.imageView_upload_pic_activity);
		roundedCorner = (RelativeLayout) findViewById(R.id.rl_rounded_corner);
		cropLayer = (RPRoundedCornerCardView) findViewById(R.id.crop_layer_size);

		new PhotoViewAttacher(imageViewUpload);
		final View v = findViewById(R.id.main_layout);
		// cropLayer has no measured size until the first layout pass, so sizing waits for it. The
		// listener removes itself so it runs only once.
		v.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						setImagetosmallestWidth();
						// removeOnGlobalLayoutListener exists from API 16. Older versions only
						// have the deprecated name.
						if (Build.VERSION.SDK_INT < 16) {
							v.getViewTreeObserver().removeGlobalOnLayoutListener(
									this);
						} else {
							v.getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						}
					}
				});
		if (savedInstanceState != null) {
			Log.i("Ripple", getClass().getName()
					+ " onCreate savedInstanceState");
			// Only the current image path (camera target or picked file) is kept in the bundle. A
			// recreated activity shows that file instead of relaunching the picker.
			if (savedInstanceState.containsKey("imageFile")) {
				if (savedInstanceState.getString("imageFile") != null) {
					imageFile = new File(
							savedInstanceState.getString("imageFile"));
				}
			}
			if (imageFile != null) {
				Log.i("Ripple ", getClass().getName() + "imageFile "
						+ imageFile.getAbsolutePath());
			}
			// This runs before the layout listener fires, so the decode size comes from the XML
			// layout params or their fallbacks, not from cropLayer.
			showImage();
		} else {
			launchMediaIntent();
		}
	}

	private void showImage() {
		try {
			if (imageFile != null) {
				Bitmap scaledBitmap = decodeSampledBitmapFromFile(
						imageFile.getAbsolutePath(),
						getImageWidth(imageViewUpload),
						getImageHeight(imageViewUpload));
				imageViewUpload.setImageBitmap(scaledBitmap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Finishing without setResult returns RESULT_CANCELED to the caller.
			finish();
		}
	}

	private void setImagetosmallestWidth() {
		imageViewUpload.getLayoutParams().height = cropLayer
				.getMeasuredHeight();
		imageViewUpload.getLayoutParams().width = cropLayer.getMeasuredWidth();

		roundedCorner.getLayoutParams().height = cropLayer.getMeasuredHeight();
		roundedCorner.getLayoutParams().width = cropLayer.getMeasuredWidth();
	}

	/**
	 * This method launches media intent with the help of action request code
	 */
	private void launchMediaIntent() {
		switch (imageRequestCode) {

		// launch gallery picker
		case IMAGE_REQUEST_FROM_GALLERY:
			Intent galleryIntent = new Intent(Intent.ACTION_PICK);
			galleryIntent.setType("image/*");
			try {
				// The request code is the source constant itself, so onActivityResult can compare
				// against the same values.
				startActivityForResult(galleryIntent, imageRequestCode);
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
		// launch camera app
		case IMAGE_REQUEST_FROM_CAMERA:
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			imageFile = getImageFile();
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(imageFile));
			try {
				startActivityForResult(cameraIntent, imageRequestCode);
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
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		}
		// when a image request is launched
		else if (requestCode == IMAGE_REQUEST_FROM_GALLERY
				&& resultCode == RESULT_OK && null != data) {
			// get the image file path
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			String picturePath = null;
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// An empty cursor or a null DATA value leaves picturePath null. That marks the image
			// invalid and turns the positive button into a re-pick.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				picturePath = cursor.getString(columnIndex);
			}
			cursor.close();
			if (picturePath != null) {
				isInValidImage = false;
				imageFile = new File(picturePath);
				btPositiveButton.setText(getString(R.string.okay));
				Bitmap scaledBitmap = decodeSampledBitmapFromFile(picturePath,
						getImageWidth(imageViewUpload),
						getImageHeight(imageViewUpload));
				imageViewUpload.setImageBitmap(scaledBitmap);
			} else {
				isInValidImage = true;
				btPositiveButton.setText(getString(R.string.choose_image));
				Toast.makeText(
						getApplicationContext(),
						"No Image found or an invalid image was selected",
						Toast.LENGTH_LONG).show();
			}

		}
		// when a camera click request is launched
		else if (requestCode == IMAGE_REQUEST_FROM_CAMERA
				&& resultCode == RESULT_OK) {
			// get the image file from saved image location

			try {
				Bitmap scaledBitmap = decodeSampledBitmapFromFile(
						imageFile.getAbsolutePath(),
						getImageWidth(imageViewUpload),
						getImageHeight(imageViewUpload));
				imageViewUpload.setImageBitmap(scaledBitmap);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_upload_activity_positive:
			if (isInValidImage) {
				launchMediaIntent();
			} else {
				// This saves what the view currently draws, at the view's size with any zoom
				// applied, not the source file.
				imageViewUpload.buildDrawingCache();
				Bitmap bmap = imageViewUpload.getDrawingCache();
				Intent i = new Intent();
				String imagePath = saveBitmap(bmap);
				i.putExtra(UPLOAD_IMAGE_PATH, imagePath);
				setResult(RESULT_OK, i);
				finish();
			}
			break;
		case R.id.bt_upload_activity_negative:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private String saveBitmap(Bitmap bmp) {
		File imageFile = null;
		FileOutputStream out = null;
		String imagePath = null;
		try {
			// This is the same temp.jpg the camera writes to, so the saved output replaces the
			// captured photo. If any step throws, imagePath stays null and the caller receives a
			// null path.
			imageFile = new File(getExternalCacheDir(), "temp.jpg");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();

			out = new FileOutputStream(imageFile);
			out.write(bitmapdata);
			// path is only returned when the write succeeded
			imagePath = imageFile.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// Closing in finally releases the stream even when the write fails.
					out.flush();
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imagePath;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the view's reference to the decoded bitmap when the activity goes away.
		if (null != imageViewUpload) {
			imageViewUpload.setImageBitmap(null);

		}
	}

	/**
	 * This method returns the temporary image file in the external cache
	 * directory
	 * 
	 * @return
	 */
	private File getImageFile() {
		File imageFile = new File(getExternalCacheDir(), "temp.jpg");

		try {
			// An existing file is kept as is. Creation failures are only logged and the File is
			// still returned.
			imageFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageFile;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (imageFile != null) {
			outState.putString("imageFile", imageFile.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("Ripple", getClass().getName() + " onRestoreInstanceState");

	}

}
