/*
 * Shows StatusItem cards from the tripple_layout_card layout, each with an optional network image
 * and buttons to share to one fixed package, share through a chooser, or save the image. There is
 * no copy button, and binding only shows or hides the image. Listeners are attached once per
 * holder in onCreateViewHolder and read the item at the holder's current adapter position when
 * tapped. Image actions pass through shareImage, which needs the storage permission before it
 * writes the displayed bitmap to a JPEG and then saves or shares it. The context must be an
 * AppCompatActivity, because the permission request casts it to one.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.valvavio.FeelMyLoveMarathi.Activities.ImgActivity;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.permissions.PermissionCallback;
import com.valvavio.FeelMyLoveMarathi.permissions.PermissionHelper;
import com.valvavio.FeelMyLoveMarathi.widgets.FeedImageView;
import com.valvavio.hindiStatus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TripleCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Every position indexes straight into this list, so changes to it must be reported to the
     * adapter.
     */
    private List<StatusItem> items;
    /**
     * Shared loader from the application singleton; fetched again at bind time if it is null.
     */
    ImageLoader imageLoader;
    int bindCount = 1;
    private PermissionHelper.PermissionRequest permissionRequest;


    public TripleCardAdapter(Context context, List<StatusItem> items) {
        this.context = context;
        this.items = items;
        imageLoader = ApplicationContext.getInstance().getImageLoader();
        ApplicationContext.getInstance();

    }

    /**
     * Writes the same "PermiGrant" entry to "permission_prefs" whatever permission is named, and
     * commits it synchronously.
     */
    private void savePermissionGranted(final String permission) {
        SharedPreferences preferences = context.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt("PermiGrant", 99);
        prefEditor.commit();
    }

    private void onPermissionDenied(final String permission) {

    }

    private int getColor(final int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows, so the view shows as empty.
        return (null != items ? items.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = null;
        final TripleCardViewHolder holder;

        // viewType is ignored, so every row uses one layout.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tripple_layout_card, viewGroup, false);
        holder = new TripleCardViewHolder(v);


        // The placeholder is set once per holder and is not reset when the holder is bound to
        // another item.
        holder.feedImage.setImageDrawable(new ColorDrawable(getColor(R.color.grey_lighten_30)));

        // Passes the tapped item to the image screen through its static fields. The timestamp also
        // names the JPEG that shareImage writes.
        holder.feedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());

                Intent intent = new Intent(context, ImgActivity.class);
                // ImgActivity reads the selected item from these static fields
                ImgActivity.imageUrl = item.getImageUrl();
                ImgActivity.fileName = item.getTimestamp();
                ImgActivity.caption = item.getText();
                context.startActivity(intent);
            }
        });


        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // A null or empty image URL marks a text-only item, which is sent as plain text to
                // one fixed package with no chooser.
                if (item.getImageUrl() == "" || item.getImageUrl() == null || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase("")) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.setPackage("com.whatsapp");
                    String text = item.getText();
                    // Strips every '#', so "Hi #friend" becomes "Hi friend".
                    String msgText = text.replace("#", "");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);

                    // A missing target package raises ActivityNotFoundException, which is
                    // swallowed, so nothing visible happens.
                    try {
                        context.startActivity(intent);

                    } catch (ActivityNotFoundException ex) {
                    }

                    return;
                }

                // Image items are shared to the same fixed package through shareImage with
                // shareType 1.
                shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 1);


            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // Text-only items are sent unchanged to any app, through a chooser titled with
                // appNameEnglish rather than the app_name used for image shares.
                if (item.getImageUrl() == "" || item.getImageUrl() == null || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase("")) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String text = item.getText();
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.appNameEnglish)));

                    return;
                }

                // Image items go to any app through shareImage with shareType 2.
                shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 2);


            }
        });


        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = items.get(holder.getAdapterPosition());
                // This check is what stops text-only saves, because binding never hides the save
                // button on these cards. Such a tap returns silently.
                if (item.getImageUrl() == "" || item.getImageUrl() == null || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase("")) {

                    return;
                }

                // shareType 3 only writes the JPEG and shows a saved toast.
                shareImage(holder.feedImage, item.getTimestamp(), item.getText(), item.getTitle(), 3);

            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Binding does not touch button visibility, so save and share stay visible on every card.
        bindCount++;
        final TripleCardViewHolder viewHolder = (TripleCardViewHolder) holder;


        StatusItem item = items.get(position);
        try {

            // Covers a loader that was still null when the adapter was built.
            if (imageLoader == null) imageLoader = ApplicationContext.getInstance().getImageLoader();

            // A non-empty URL starts a load into the image view and shows it.
            if (!(item.getImageUrl() == null || item.getImageUrl() == "" || item.getImageUrl().isEmpty() || item.getImageUrl().equalsIgnoreCase(""))) {


                viewHolder.feedImage.setImageUrl(item.getImageUrl(), imageLoader);
                viewHolder.feedImage.setVisibility(View.VISIBLE);
            } else {
                // Text-only cards collapse the image view.
                viewHolder.feedImage.setVisibility(View.GONE);

            }

        } catch (Exception ex) {

            // Failures are printed, and the image view keeps its previous visibility.
            ex.printStackTrace();
        }
    }

    /**
     * Launches the storage-permission request with code 2 on every call, even if it is already
     * granted. A grant is recorded through savePermissionGranted.
     */
    private boolean requestStoragePermission() {

        permissionRequest = PermissionHelper.with((android.support.v7.app.AppCompatActivity) context)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new PermissionCallback() {
                    @Override
                    protected boolean onResult() {
                        savePermissionGranted("Storage");
                        return true;
                    }
                })
                .onDenied(new PermissionCallback() {
                    @Override
                    protected boolean onResult() {
                        onPermissionDenied("Storage");
                        return false;
                    }
                })
                .request(2);

        // shareImage stops until the permission is held; the user taps again once it is granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shareImage(ImageView image, String name, String caption, String msg, int shareType) {
        // Without the permission nothing is written and false is returned.
        if (!requestStoragePermission()) return false;

        boolean bmpSaved = true;

        File file = null;
        try {
            // The placeholder ColorDrawable makes this cast throw until the image has loaded. The
            // outer catch then says the image is still downloading and returns false.
            Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A drawable with no bitmap skips the write, and file stays null for the share step.
            if (bmp != null) {
                // Encodes at JPEG quality 100, the highest setting.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File directory = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish));
                if (!directory.exists()) {
                    new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish) + "/").mkdirs();
                }
                // Doubles the name: a timestamp of "42" gives "4242.jpg", one fixed file per item.
                String imageName = name + name + ".jpg";

                //create jpg in local storage for share on whatsapp
                file = new File(new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.appNameEnglish) + "/"), imageName);
                // Removing any earlier file lets a repeated save or share overwrite it.
                if (file.exists())
                    file.delete();
                try {
                    // If opening, writing or flushing fails, the catches below log "img error" and
                    // return false before sharing.
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bytes.toByteArray());
                    fos.flush();
                    fos.close();

                    // Inserts a MediaStore row holding only a title and the JPEG MIME type.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "title");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent;
                    // KitKat and later request a scan of this file; older versions broadcast
                    // ACTION_MEDIA_MOUNTED with its file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        context.sendBroadcast(intent);
                    } else {
                        intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file));
                        context.sendBroadcast(intent);
                    }


                    // The saved toast appears only for shareType 3.
                    if (shareType == 3)

                        Toast.makeText(context, "Image Saved to " + context.getString(R.string.appNameEnglish), Toast.LENGTH_SHORT).show();


                    // Logged after the write and the scan broadcast, for saves and shares alike.
                    Log.i("TextNS", "img saved");
                } catch (FileNotFoundException exception) {
                    bmpSaved = false;
                    Log.i("TextNS", "img error");
                    return bmpSaved;
                } catch (IOException ex) {
                    bmpSaved = false;
                    Log.i("TextNS", "img error");
                    return bmpSaved;
                }
            }

            // 1 targets the fixed package inside a chooser, and 2 lets the user pick any app.
            // Other values besides 3 build the intent but start nothing.
            if (shareType != 3) {

                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority must match the FileProvider declared in the manifest. A
                    // mismatch or a file outside its paths throws into the catch below.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.valvavio.FeelMyLoveMarathi.Model.GenericFileProvider", file);

                    // The app's short link travels as text beside the image.
                    share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.appShortLink));

                    if (shareType == 1) {
                        share.setPackage("com.whatsapp");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name)));


                    }
                    if (shareType == 2) {
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name)));

                    }
                } catch (Exception e) {

                    // Every failure while building or starting the share ends with this toast and
                    // still returns true.
                    Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
                }


            }
        } catch (Exception ex) {

            ex.printStackTrace();
            Toast.makeText(context, "Image Downloading...", Toast.LENGTH_SHORT).show();
            // Only this outer catch and a failed write return false; the click handlers do not
            // read the result.
            bmpSaved = false;

        }
        return bmpSaved;
    }


    /**
     * Binds the views of tripple_layout_card by id once per holder; the casts assume the layout
     * uses these view types.
     */
    public class TripleCardViewHolder extends RecyclerView.ViewHolder {

        public ImageView saveButton;
        public ImageView mailButton;

        public ImageView likeButton;
        public ImageView commentButton;
        public ImageView shareButton;
        public FeedImageView feedImage;
        public ViewGroup cardView;

        public TripleCardViewHolder(View itemView) {
            super(itemView);


            saveButton = (ImageView) itemView.findViewById(R.id.save);
            mailButton = (ImageView) itemView.findViewById(R.id.mail);

            likeButton = (ImageView) itemView.findViewById(R.id.like);
            commentButton = (ImageView) itemView.findViewById(R.id.comment);
            shareButton = (ImageView) itemView.findViewById(R.id.share);
            feedImage = (FeedImageView) itemView.findViewById(R.id.feedImage);
            cardView = (ViewGroup) itemView.findViewById(R.id.card_view);
        }
    }
}
