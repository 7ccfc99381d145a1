/*
 * Binds StatusItem rows into text cards that show a body with tappable hashtags, a title and a
 * relative time. bindStatus swaps an older short link in the text for the current one and takes
 * the current link out of the shown copy. It makes each '#word' a clickable span that writes the
 * tag into static fields of three search screens and opens the search activity. Title and body
 * taps copy all items into Main2Activity's static list and set static page fields on
 * ApplicationContext before starting it. The other buttons share or copy the stored text, reading
 * the item by adapter position at click time.
 */
package com.valvavio.FeelMyLoveMarathi.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavio.FeelMyLoveMarathi.Activities.Main2Activity;
import com.valvavio.FeelMyLoveMarathi.ApplicationContext;
import com.valvavio.FeelMyLoveMarathi.Fragments.ImageFeedFragment3;
import com.valvavio.FeelMyLoveMarathi.Fragments.SearchingFragment;
import com.valvavio.FeelMyLoveMarathi.Model.StatusItem;
import com.valvavio.FeelMyLoveMarathi.SearchSubsActivity;
import com.valvavio.hindiStatus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextStatusAdapter extends RecyclerView.Adapter {
    private static String emptyText = "";
    private final Context context;
    /**
     * Public and held by reference, so other code can swap or edit it; the adapter does not notify
     * itself of such changes.
     */
    public List<StatusItem> items;

    public TextStatusAdapter(Context context, List<StatusItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCard, the only factory used, always returns a
        // TextCardViewHolder.
        bindStatus((TextCardViewHolder) holder, position);
    }

    public void bindStatus(final TextCardViewHolder holder, int position) {
        StatusItem item = this.items.get(position);
        // First maps the prevShortLink string to appShortLink. Then, in a copy used only for
        // display, appShortLink is replaced by emptyText, so the stored item and the shown text
        // differ.
        String textWithAppLink = item.getText().replace(this.context.getString(R.string.prevShortLink), this.context.getString(R.string.appShortLink));
        String displayText = textWithAppLink.replace(this.context.getString(R.string.appShortLink), emptyText);
        try {
            Spannable spannableContent = new SpannableString(displayText);
            // Hashtags are matched on the link-stripped text that the spans go onto.
            Matcher matcher = Pattern.compile("#\\s*(\\w+)").matcher(displayText);
            // Each match gets its own span instance, because onClick finds its own range by
            // looking itself up in the text.
            while (matcher.find()) {
                ClickableSpan clickableHashTagOne = new ClickableSpan() {

                    @Override
                    public void onClick(View view) {
                        try {
                            Spanned s = (Spanned) ((TextView) view).getText();
                            // The span starts at '#', and start + 1 skips only that character:
                            // "#love" yields "love", while "# love" yields " love" with its
                            // leading space.
                            String tag = String.valueOf(s.subSequence(s.getSpanStart(this) + 1, s.getSpanEnd(this)));
                            Intent intent = new Intent(TextStatusAdapter.this.context, SearchSubsActivity.class);
                            // The tag reaches the search screens only through these static fields,
                            // since the intent carries no extra, so all three are set before
                            // startActivity.
                            SearchSubsActivity.searchText = tag;
                            SearchingFragment.searchQuery = tag;
                            ImageFeedFragment3.searchQuery = tag;
                            TextStatusAdapter.this.context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Overrides the default link look with black, fake-bold and no underline.
                        ds.setUnderlineText(false);
                        ds.setColor(Color.BLACK);
                        ds.setFakeBoldText(true);
                    }
                };
                if (matcher.end() <= spannableContent.length()) {
                    // The span covers '#' through the end of the word, and its inclusive flags
                    // stretch it over text inserted at either edge.
                    spannableContent.setSpan(clickableHashTagOne, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            holder.iconView.setText(spannableContent, TextView.BufferType.SPANNABLE);
            // Done after the spans are built, so a rebind of this item
            // finds no old link left to replace.
            item.setText(textWithAppLink);
            // ClickableSpan taps fire only when the TextView uses a link movement method.
            holder.iconView.setMovementMethod(LinkMovementMethod.getInstance());
            // A timestamp that is not a long throws NumberFormatException, caught below, so title
            // and date keep their previous bind. The item's text was already updated above, so
            // that change stays.
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(Long.parseLong(item.getTimestamp()), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            holder.titleView.setText(item.getTitle());
            holder.dateView.setText(relativeTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TextCardViewHolder createCard(ViewGroup parent, int viewType) {
        final TextCardViewHolder holder = new TextCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_card, parent, false));
        holder.titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title tap and the body tap below open the same detail view the same way.
                Intent i = new Intent(TextStatusAdapter.this.context, Main2Activity.class);
                List<Object> list = new ArrayList<>();
                // The list is new, but it holds the same StatusItem objects, so later edits to an
                // item are seen by Main2Activity.
                list.addAll(TextStatusAdapter.this.items);
                Main2Activity.setItems(list);
                // Both values are static and are set before startActivity so Main2Activity can
                // open at the tapped card's position.
                ApplicationContext.pageIndex = holder.getAdapterPosition();
                ApplicationContext.showPageIndex=true;
                TextStatusAdapter.this.context.startActivity(i);
            }
        });

        holder.telButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = TextStatusAdapter.this.items.get(holder.getAdapterPosition());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage("com.facebook.orca");
                // '#' characters are replaced by emptyText before sending to the single package
                // set on the intent; a missing app is silently ignored.
                intent.putExtra(Intent.EXTRA_TEXT, item.getText().replace("#", TextStatusAdapter.emptyText));
                try {
                    TextStatusAdapter.this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusItem item = TextStatusAdapter.this.items.get(holder.getAdapterPosition());
                try {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) TextStatusAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // This copies the stored text, which after bindStatus still contains
                        // appShortLink, unlike the text shown on the card.
                        clipboard.setText(item.getText());
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) TextStatusAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("label", item.getText());
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(TextStatusAdapter.this.context, "Text copied", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        holder.iconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only open the detail view when the tap did not select text
                if (holder.iconView.getSelectionStart() == -1 && holder.iconView.getSelectionEnd() == -1) {
                    // Copies the items and sets the page fields before launch, exactly as the
                    // title tap does.
                    Intent i = new Intent(TextStatusAdapter.this.context, Main2Activity.class);
                    List<Object> list = new ArrayList<>();
                    list.addAll(TextStatusAdapter.this.items);
                    Main2Activity.setItems(list);
                    ApplicationContext.pageIndex = holder.getAdapterPosition();
                    ApplicationContext.showPageIndex=true;
                    TextStatusAdapter.this.context.startActivity(i);

                }
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                StatusItem item = TextStatusAdapter.this.items.get(holder.getAdapterPosition());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                // Same send as the button above, aimed at another package, with '#' replaced by
                // emptyText.
                intent.putExtra(Intent.EXTRA_TEXT, item.getText().replace("#", TextStatusAdapter.emptyText));
                try {

                    TextStatusAdapter.this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        holder.commentButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                StatusItem item = TextStatusAdapter.this.items.get(holder.getAdapterPosition());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage("com.facebook.katana");
                // Sends a fixed text rather than anything from the item, so the bound position is
                // not used.
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.valvavio.hindiStatus");
                try {

                    TextStatusAdapter.this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    // API 14 and up adds FLAG_ACTIVITY_NEW_DOCUMENT; older releases add
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
                    if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    }
                    intent.setType("text/plain");
                    // Looked up inside the try, so a bad position is printed instead of crashing
                    // the tap.
                    StatusItem item = TextStatusAdapter.this.items.get(holder.getAdapterPosition());
                    intent.putExtra(Intent.EXTRA_TEXT, item.getText().replace("#", TextStatusAdapter.emptyText));
                    TextStatusAdapter.this.context.startActivity(Intent.createChooser(intent, TextStatusAdapter.this.context.getString(R.string.app_name)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return holder;
    }
}
