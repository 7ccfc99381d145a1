/*
 * Shows one image, loaded from the static imageUrl through the app-wide Volley ImageLoader, with
 * three buttons that save it and may share it. Each button calls saveAndShare with a different
 * share type and reads the static fileName at click time. saveAndShare writes the displayed bitmap
 * as a JPEG into a folder on external storage named by the appNameEnglish string. It then adds a
 * MediaStore entry and asks the media scanner to index the file. Unless only saving, it sends the
 * file through a FileProvider content URI in an ACTION_SEND chooser.
 */
package com.valvavio.FeelMyLoveMarathi.Activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.widgets.FeedImageView;
import com.valvavio.hindiStatus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgActivity extends AppCompatActivity {

    /**
     * Set when the activity object is constructed; onCreate fetches it again if this left it null.
     */
    ImageLoader imageLoader = ApplicationContext.getInstance().getImageLoader();
    /**
     * Static, so the caller sets it before starting the activity. onCreate hides the image view
     * when it is null or empty.
     */
    public static String imageUrl;
    public static String fileName;
    public static String caption;

    /**
     * shareType 1 shares to WhatsApp, 2 to Twitter, and 3 only saves with a toast; any other value
     * saves and opens a general chooser. It returns false when the image has not loaded or
     * writing the file fails.
     */
    public boolean saveAndShare(ImageView imageView, String fileName, int shareType) {
        try {

            // Throws when the drawable is not a BitmapDrawable, for example before the image
            // loads; the outer catch then says the image is still downloading.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            String path = null;
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File directory = new File(Environment
                        .getExternalStorageDirectory() + "/" + getString(R.string.appNameEnglish));
                if (!directory.exists()) {
                    new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.appNameEnglish) + "/").mkdirs();
                }


                // The name repeats fileName twice; for example, "abc" becomes "abcabc.jpg".
                String imageName = fileName + fileName + ".jpg";
                File file = new File(new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.appNameEnglish) + "/"), imageName);
                // Any earlier file with the same name is removed, so the new write replaces it.
                if (file.exists()) {

                    file.delete();
                }
                try {
                    path = file.toString();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    // Registers a MediaStore row with the fixed title "title" and a JPEG MIME
                    // type.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "title");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    ContentResolver contentResolver = ImgActivity.this
                            .getContentResolver();
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent mediaScanIntent = new Intent(
                            android.content.Intent.ACTION_MEDIA_MOUNTED);

                    // From KitKat on, only the saved file is scanned. Older versions broadcast
                    // ACTION_MEDIA_MOUNTED for the whole external storage root.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);

                    } else {
                        mediaScanIntent.setData(Uri.parse("file://"
                                + Environment.getExternalStorageDirectory()));
                    }
                    sendBroadcast(mediaScanIntent);

                    // The saved toast appears only for the save-only button; the log line runs for
                    // every type.
                    if (shareType == 3)
                    Toast.makeText(ImgActivity.this, "Image Saved to " + getString(R.string.appNameEnglish),
                            Toast.LENGTH_SHORT).show();
                    Log.i("TextNS", "img saved");
                } catch (FileNotFoundException e) {
                    Log.i("TextNS", "img error");
                    return false;
                } catch (IOException e) {
                    Log.i("TextNS", "img error");
                    return false;
                }
            }

            // When the bitmap is null, path stays null, and new File(null) throws; the catch then
            // shows the downloading toast.
            if (shareType != 3) {
                try {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    // The authority must match the manifest provider, as in the picture cards.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A content URI is used instead of a file URI, and the read-permission flag
                    // above lets the receiving app open it.
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".com.valvavio.FeelMyLoveMarathi.Model.GenericFileProvider", new File(path));

                    intent.putExtra(Intent.EXTRA_TEXT, "\n"+getString(R.string.appShortLink));
                    // setPackage limits the chooser to that one app; the other types leave the
                    // target open.
                    if (shareType == 1) {
                        //for whatsapp
                        intent.setPackage("com.whatsapp");
                    }
                    if (shareType == 2) {
                        //for twitter
                        intent.setPackage("com.twitter.android");
                    }

                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
                } catch (Exception e) {
                    Toast.makeText(ImgActivity.this, "Image Downloading...", Toast.LENGTH_SHORT).show();
                }
            }
            // Also reached when the inner share step threw, since that catch only shows a toast.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ImgActivity.this, "Image Downloading...", Toast.LENGTH_SHORT).show();
        }

        return false;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img);

        final FeedImageView feedImage = (FeedImageView) findViewById(R.id.feedImage);
        ImageView saveButton = (ImageView) findViewById(R.id.save);
        ImageView likeButton = (ImageView) findViewById(R.id.like);
        ImageView comment = (ImageView) findViewById(R.id.comment);
        ImageView sharebtn = (ImageView) findViewById(R.id.share);

        try {
            if(imageLoader == null)
                imageLoader = ApplicationContext.getInstance().getImageLoader();
            if (imageUrl != null && imageUrl != "" && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("")) {
                feedImage.setImageUrl(imageUrl, imageLoader);
                feedImage.setVisibility(View.VISIBLE);
            } else {
                feedImage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


            // The buttons map to share types by position: like goes to WhatsApp (1), share to
            // Twitter (2), and save to save-only (3).
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAndShare(feedImage, fileName, 1);
                }
            });
            sharebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAndShare(feedImage, fileName, 2);
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAndShare(feedImage, fileName, 3);
                }
            });

    }
}
