/*
 * Lists the audio recordings kept in the app's private files directory, plays them in a bottom
 * player panel, and lets each one be shared or deleted. getRecords scans the directory into
 * RecordsAdapter and rebuilds the letter index that the adapter's SectionIndexer methods hand to
 * the fast scroller; it runs when the view is created and again on every resume. Tapping a row
 * calls startPlaying, which keeps the single MediaPlayer in mPlayer, and then posts
 * UpdateSongTime, which refreshes the time, seek bar and play icon every 100 ms for as long as
 * mPlayer is not null. onPause releases the player, which also ends that refresh loop.
 */
package com.valtevik.siirler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;
import com.valtevik.siirler.Functions.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FragmentRecords extends Fragment {

    private ListView listViewRecords;
    private RecordsAdapter recordsAdapter;
    private View view;
    /**
     * Distinct upper-cased first letters of the listed poem names, sorted in Turkish order;
     * mSections holds the same letters joined into one string, so a section index is a character
     * index into it.
     */
    private ArrayList<String> listLetters = new ArrayList<>();
    private String mSections = "";
    private LinearLayout layoutPlayer;
    private TextView txtCurrentTime, txtDurationTime, txtPlayingName;
    private SeekBar seekBar;
    private ImageView imgPlay;
    private String path;
    /**
     * Name of the file last started by startPlaying without error; deleteRecord compares against
     * it to tell whether the deleted file is the one in the player.
     */
    private String playingRecord = "";
    // For Audio Player
    private MediaPlayer mPlayer = null;
    /**
     * Milliseconds as reported by MediaPlayer; the seek bar's max is set to durationTime, so its
     * progress is a playback position in milliseconds.
     */
    private int currentTime = 0, durationTime = 0;
    /**
     * Created with the fragment on the main thread, so the runnables it posts run on the UI thread
     * and may update views.
     */
    private Handler myHandler = new Handler();

    public FragmentRecords() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AMLFunctions.showInterstitialAd(getActivity());
        AMLFunctions.firebasePage(getContext(), getActivity(), "Records");

        view = inflater.inflate(R.layout.fragment_records, container, false);

        layoutPlayer = view.findViewById(R.id.layout_player);
        // The panel stays hidden until a record has actually started playing.
        layoutPlayer.setVisibility(View.GONE);
        txtCurrentTime = view.findViewById(R.id.txtCurrentTime);
        txtDurationTime = view.findViewById(R.id.txtFinishTime);
        txtPlayingName = view.findViewById(R.id.txt_playing_poem);
        listViewRecords = view.findViewById(R.id.recordsListView);
        listViewRecords.setFastScrollEnabled(true);

        ArrayList<String> arrayOfPoems = new ArrayList<>();
        // Starts empty; getRecords below fills it from the files directory.
        recordsAdapter = new RecordsAdapter(getContext(), arrayOfPoems);
        listViewRecords.setAdapter(recordsAdapter);

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeking happens only when the finger is lifted, not on every progress change, and a
            // paused record resumes from the new position; with no player the drag only moves the
            // bar.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    mPlayer.seekTo(seekBar.getProgress());
                    if (!mPlayer.isPlaying())
                        mPlayer.start();
                }
            }
        });

        imgPlay = view.findViewById(R.id.imgPlay);
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles playback; the play or pause icon is switched by UpdateSongTime on
                // its next tick.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                    }
                }
            }
        });

        // startPlaying, getView and getRecords all build file paths from this, so it has to be set
        // before getRecords runs.
        path = getActivity().getFilesDir().getAbsolutePath();

        getRecords();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing frees the audio when the screen goes away, and the null makes UpdateSongTime
        // stop rescheduling itself.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getRecords();
        Constants.actionBar.setTitle(getResources().getString(R.string.title_fragment_records));
    }

    /**
     * Releases any previous player first, so two records never play at once. If setDataSource or
     * prepare throws IOException, the player is released, mPlayer is null and playingRecord is not
     * updated.
     */
    public void startPlaying(String recordName) {
        stopPlaying();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path + "/" + recordName);
            mPlayer.prepare();
            mPlayer.start();

            playingRecord = recordName;

        } catch (IOException e) {
            e.printStackTrace();
            stopPlaying();
        }
    }

    /**
     * Does nothing when no player exists; afterwards mPlayer is null, which the rest of the class
     * reads as nothing loaded.
     */
    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The adapter, the toast and the player are touched only when File.delete returns true; if the
     * deleted file is the one last started, playback stops and the panel is hidden. On false
     * nothing changes and false is returned.
     */
    private boolean deleteRecord(String recordName) {

        File targetDirectory = getActivity().getFilesDir();
        File file = new File(targetDirectory, recordName);
        boolean result = file.delete();

        if (result) {
            if (playingRecord.equals(recordName)) {
                stopPlaying();
                layoutPlayer.setVisibility(View.GONE);
            }
            recordsAdapter.remove(recordName);
            recordsAdapter.notifyDataSetChanged();
            Toast.makeText(getContext(), getString(R.string.record_deleted), Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    private void shareRecord(String recordName) {
        File file = new File(getActivity().getFilesDir(), recordName);

        // FileProvider turns the private file into a content URI under this authority, and the
        // read-grant flag lets the app chosen in the chooser open that URI.
        Uri uriFile = FileProvider.getUriForFile(getContext(), "com.valtevik.siirler", file);
        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setType("audio/*")
                .setSubject("subject")
                .setStream(uriFile)
                .setChooserTitle("title")
                .createChooserIntent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    /**
     * Rebuilds the adapter from the files directory. A file is shown only if its name contains
     * "mp3", and the name must have at least two "|"-separated fields, because field 1 is read as
     * the poem name. listLetters is rebuilt too, so letters of deleted records leave the index.
     */
    public void getRecords() {
        File directory = new File(path);
        File[] files = directory.listFiles();
        recordsAdapter.clear();
        listLetters.clear();

        // A name such as "r|Ayna|x_y.mp3" is listed, gives poem name "Ayna" and adds "A" to the
        // letters once, however many Ayna records exist; the split uses "[|]" because a bare "|"
        // is regex alternation.
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.contains("mp3")) {
                recordsAdapter.add(files[i].getName());
                String poemName = files[i].getName().split("[|]")[1];
                if (!(listLetters.contains(String.valueOf(poemName.charAt(0)).toUpperCase())))
                    listLetters.add(String.valueOf(poemName.charAt(0)).toUpperCase());
            }
        }

        // A Turkish collator puts letters such as Ç, Ş and Ü next to C, S and U, where plain
        // character order would place them after Z.
        Collections.sort(listLetters, new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return Collator.getInstance(new Locale("tr", "TR")).compare(s, t1);
            }
        });
        mSections = "";
        for (String letter : listLetters) {
            mSections += letter;
        }

        recordsAdapter.notifyDataSetChanged();
        listViewRecords.setAdapter(recordsAdapter);
    }

    /**
     * Binds one file name per row and answers the fast scroller from mSections; records of the
     * same poem share its first letter as their section.
     */
    public class RecordsAdapter extends ArrayAdapter<String> implements SectionIndexer {
        public RecordsAdapter(Context context, ArrayList<String> records) {
            super(context, 0, records);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final String recordItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_poem_records, parent, false);
            }

            // A throwaway MediaPlayer is prepared for every bound row only to read the file's
            // length and is then released; if the file cannot be opened the row shows a length of
            // 0.
            MediaPlayer mmr = new MediaPlayer();
            int duration = 0;
            try {
                mmr.setDataSource(path + "/" + recordItem);
                mmr.prepare();
                duration = mmr.getDuration();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmr.release();

            TextView txtRecordDate = convertView.findViewById(R.id.txtRecordDate);
            TextView txtPoemName = convertView.findViewById(R.id.txtPoemName);
            TextView txtRecordLength = convertView.findViewById(R.id.txtLength);
            LinearLayout layoutName = convertView.findViewById(R.id.layoutName);

            final String poemName = recordItem.split("[|]")[1];
            final String recordDuration = AMLFunctions.timeFormatter(duration);
            // Field 2 loses ".mp3" and its underscores become colons, so "x_y.mp3" is shown as
            // "x:y".
            final String recordDate = recordItem.split("[|]")[2].replace(".mp3", "").replace("_", ":");

            // The single-argument setTextAppearance exists only from API 23 (M); older versions
            // need the overload that takes a Context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                txtRecordDate.setTextAppearance(getContext(), R.style.gray_author);
            else
                txtRecordDate.setTextAppearance(R.style.gray_author);
            txtPoemName.setText(poemName);
            txtRecordDate.setText(recordDate);
            txtRecordLength.setText(recordDuration);

            layoutName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlaying(recordItem);
                    // A record that could not be played leaves no player, and no player panel.
                    if (mPlayer == null)
                        return;
                    // Read only after startPlaying has prepared and started the player, so both
                    // values describe the record just tapped.
                    durationTime = mPlayer.getDuration();
                    currentTime = mPlayer.getCurrentPosition();
                    seekBar.setMax(durationTime);
                    layoutPlayer.setVisibility(View.VISIBLE);
                    txtDurationTime.setText(AMLFunctions.timeFormatter(durationTime));
                    txtCurrentTime.setText(AMLFunctions.timeFormatter(currentTime));
                    txtPlayingName.setText(poemName + " - " + recordDate);
                    seekBar.setProgress(currentTime);
                    // Starts the refresh loop, which keeps rescheduling itself every 100 ms until
                    // mPlayer becomes null.
                    myHandler.postDelayed(UpdateSongTime, 100);
                }
            });

            ImageView btnShare = convertView.findViewById(R.id.img_share_record);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareRecord(recordItem);
                }
            });

            ImageView btnDelete = convertView.findViewById(R.id.img_delete_record);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Deletion happens only through the positive button; the cancel button has no
                    // listener and just closes the dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.delete_record))
                            .setMessage(getString(R.string.delete_record_confirm))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.answer_yes_delete), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface arg0, int arg1) {
                                    deleteRecord(recordItem);
                                    recordsAdapter.notifyDataSetChanged();
                                }
                            }).show();
                }
            });

            return convertView;
        }

        @Override
        public Object[] getSections() {
            // One single-letter section per character of mSections, in the same sorted order.
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Walks backwards from the requested section to the nearest one that has a matching
            // item. Section 0 is matched against the digits 0–9 rather than its own letter. If
            // nothing matches, the result is 0. The poem name (field 1) is compared.
            for (int i = sectionIndex; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(getItem(j).split("[|]")[1].charAt(0)), String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(getItem(j).split("[|]")[1].charAt(0)), String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // The section of the row's poem name, so the fast-scroll indicator shows its letter.
            return mSections.indexOf(String.valueOf(getItem(position).split("[|]")[1].charAt(0)).toUpperCase());
        }

        /**
         * Reads the player's position into the time label and seek bar and picks the icon from
         * isPlaying, so the icon also reflects pauses from the button or the end of playback; it
         * reposts itself only while mPlayer is not null.
         */
        private Runnable UpdateSongTime = new Runnable() {
            public void run() {
                if (mPlayer != null) {
                    currentTime = mPlayer.getCurrentPosition();
                    txtCurrentTime.setText(AMLFunctions.timeFormatter(currentTime));
                    seekBar.setProgress(currentTime);

                    if (!mPlayer.isPlaying()) {
                        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.play));
                    } else {
                        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                    }

                    myHandler.postDelayed(this, 100);
                }
            }
        };
    }
}
