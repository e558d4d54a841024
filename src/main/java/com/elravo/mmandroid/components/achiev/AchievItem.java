/*
 * Shows one achievement as a list row with a title, up to five stage markers, progress on the
 * current stage and the reward for that stage. unpackLittle binds an AchievData and fills the
 * text, the markers and the progress bar, then clears inited. unpack does the heavier part at most
 * once per binding: it loads the achievement icon through Universal Image Loader and resolves the
 * current goal's bonus to an artifact image and count. Both methods walk the achievement's goals
 * from AchievGoalDataStorage against the user's record from UserAchievGoalDataStorage.
 * unpackLittle must come first, because unpack reads achievData and returns at once while inited
 * is true.
 */
package com.elravo.mmandroid.components.achiev;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mmandroid.R;
import com.elravo.mmandroid.commands.serverlogic.Bonus;
import com.elravo.mmandroid.data.ArtikulData;
import com.elravo.mmandroid.data.ArtikulStorage;
import com.elravo.mmandroid.data.Lang;
import com.elravo.mmandroid.dataex.AchievData;
import com.elravo.mmandroid.dataex.AchievGoalData;
import com.elravo.mmandroid.dataex.BonusItemData;
import com.elravo.mmandroid.dataex.UserAchievGoalData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collection;

public class AchievItem extends FrameLayout implements View.OnClickListener
{

    private ImageView mAchievIcon;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mProgressTitle;
    private TextView mProgressInfo;
    private View mAchievItemProgressLayout;
    private TextView mCongratulation;

    private TextView mBonusCount;
    private ImageView mBonusIcon;
    private ProgressBar progressBar;

    private TextView mStagesTitle;
    /**
     * One marker per goal, indexed in the order the goal collection is iterated.
     */
    private ImageView mStages[];

    /**
     * Set by unpackLittle and read later by unpack.
     */
    private AchievData achievData;
    /**
     * Shared by every row and built by the first constructed instance: cached in memory, with a
     * stub drawable shown while loading.
     */
    private static DisplayImageOptions options;

    /**
     * Guards unpack so that image loads and bonus lookups run once per binding; unpackLittle
     * resets it.
     */
    private boolean inited = false;

    public AchievItem(Context context)
    {
        super(context);
        init(context);

        if (options == null)
        {
            // loading for main-image
            options = new DisplayImageOptions.Builder().
            cacheInMemory(true).
            showImageOnLoading(R.drawable.stub).
            build();
        }
    }

    /**
     * Inflates the row layout straight into this FrameLayout, caches the child views and sets the
     * fixed localized labels; the description text is later replaced per goal.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.achiev_item, this, true);

        mAchievIcon = (ImageView) findViewById(R.id.achiev_item_icon);
        mTitle = (TextView)findViewById(R.id.achiev_item_text_title);
        mDescription = (TextView)findViewById(R.id.achiev_item_text_description);
        mProgressTitle = (TextView)findViewById(R.id.achiev_item_text_progress);
        mProgressInfo = (TextView)findViewById(R.id.achiev_item_text_progress_info);
        mBonusIcon = (ImageView) findViewById(R.id.achiev_item_image_bonus);
        mBonusCount = (TextView) findViewById(R.id.achiev_item_text_bonus_count);
        mCongratulation = (TextView) findViewById(R.id.achiev_item_text_congratulation);
        mAchievItemProgressLayout = findViewById(R.id.achiev_item_progress_layout);

        mStagesTitle = (TextView)findViewById(R.id.achiev_item_text_stages);
        mStages = new ImageView[] {
        (ImageView)findViewById(R.id.achiev_item_image_stage1),
        (ImageView)findViewById(R.id.achiev_item_image_stage2),
        (ImageView)findViewById(R.id.achiev_item_image_stage3),
        (ImageView)findViewById(R.id.achiev_item_image_stage4),
        (ImageView)findViewById(R.id.achiev_item_image_stage5),
        };
        progressBar = (ProgressBar) findViewById(R.id.achiev_progress);

        mStagesTitle.setText(Lang.text("achievements.stage_achievs"));
        mProgressTitle.setText(Lang.text("achievements.present_stage"));
        mCongratulation.setText(Lang.text("achiev.all_stages"));
        mDescription.setText(Lang.text("achiev.achiev_got"));

    }

    /**
     * Each call restores default visibility and clears both images, so nothing from an achievement
     * previously bound to this view remains.
     */
    public void unpackLittle(AchievData achiev)
    {
        try
        {
            inited = false;
            achievData = achiev;
            mTitle.setText(Lang.text(achiev.title));
            mAchievIcon.setImageBitmap(null);
            mBonusIcon.setImageBitmap(null);
            mCongratulation.setVisibility(View.INVISIBLE);

            mProgressInfo.setVisibility(View.VISIBLE);
            mBonusIcon.setVisibility(View.VISIBLE);
            mProgressTitle.setVisibility(View.VISIBLE);
            mBonusCount.setVisibility(View.VISIBLE);
            mAchievItemProgressLayout.setVisibility(View.VISIBLE);

            // Every marker is hidden first because the goal loop only touches the markers of the
            // goals it visits.
            for (int i = 0; i < mStages.length; i++)
            {
                mStages[i].setVisibility(View.INVISIBLE);
            }

            // Counts the goals visited and doubles as the index into mStages.
            int i = 0;
            boolean allStagesComplete = false;
            // The user's record names the goal in progress (achiev_goal_id) and holds its counter.
            UserAchievGoalData userAchievGoalData = UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(0, achievData.id);
            Collection<AchievGoalData> goals = AchievGoalData.AchievGoalDataStorage.get().listByIndex(achievData.id);
            for (AchievGoalData goal : goals)
            {
                mStages[i].setVisibility(View.INVISIBLE);
                // Any goal other than the user's current one is shown as a finished stage; a goal
                // with order_id 5 also sets allStagesComplete.
                if (goal.id != userAchievGoalData.achiev_goal_id)
                {
                    mStages[i].setVisibility(View.VISIBLE);
                    if(goal.order_id == 5)
                    {
                        allStagesComplete = true;
                    }
                }
                else
                {
                    // The current goal counts as finished once its counter reaches its count;
                    // otherwise its progress is shown and the loop stops there.
                    if (userAchievGoalData.counter >= goal.count)
                    {
                        mStages[i].setVisibility(View.VISIBLE);
                        if(goal.order_id == 5)
                        {
                            allStagesComplete = true;
                        }
                    }
                    else
                    {
                        mDescription.setText(Lang.text(goal.description));
                        mProgressInfo.setText(userAchievGoalData.counter + "/" + goal.count);

                        // Integer percentage, rounded: counter 3 of count 8 gives 300/8 = 37.5,
                        // which rounds to 38.
                        int prc = Math.round((userAchievGoalData.counter * 100.0f) / goal.count);
                        progressBar.setProgress(prc);
                        break;
                    }
                }
                i++;
            }

            // The congratulation replaces every progress widget, and the description is set back
            // to its general text.
            if(allStagesComplete)
            {
                mCongratulation.setVisibility(View.VISIBLE);
                mProgressInfo.setVisibility(View.INVISIBLE);
                mBonusIcon.setVisibility(View.INVISIBLE);
                mProgressTitle.setVisibility(View.INVISIBLE);
                mBonusCount.setVisibility(View.INVISIBLE);
                mAchievItemProgressLayout.setVisibility(View.INVISIBLE);

                mDescription.setText(Lang.text("achiev.achiev_got"));
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns immediately if it has already run since the last unpackLittle, so rebinding the same
     * row does not reload images.
     */
    public void unpack()
    {
        try
        {
            if(inited)
            {
                return;
            }
            inited = true;

            // Loads asynchronously with the shared options, so the stub shows until the bitmap
            // arrives.
            ImageLoader.getInstance().displayImage(achievData.getFullIconName(), mAchievIcon, options);

            int i = 0;
            boolean allStagesComplete = false;
            UserAchievGoalData userAchievGoalData = UserAchievGoalData.UserAchievGoalDataStorage.getInstance().itemByUniqueIndex(0, achievData.id);
            Collection<AchievGoalData> goals = AchievGoalData.AchievGoalDataStorage.get().listByIndex(achievData.id);
            for (AchievGoalData goal : goals)
            {
                mStages[i].setVisibility(View.INVISIBLE);
                if (goal.id != userAchievGoalData.achiev_goal_id)
                {
                    mStages[i].setVisibility(View.VISIBLE);
                    if(goal.order_id == 5)
                    {
                        allStagesComplete = true;
                    }
                }
                else
                {
                    if (userAchievGoalData.counter >= goal.count)
                    {
                        mStages[i].setVisibility(View.VISIBLE);
                        if(goal.order_id == 5)
                        {
                            allStagesComplete = true;
                        }
                    }
                    else
                    {
                        mDescription.setText(Lang.text(goal.description));
                        mProgressInfo.setText(userAchievGoalData.counter + "/" + goal.count);

                        int prc = Math.round((userAchievGoalData.counter * 100.0f) / goal.count);
                        progressBar.setProgress(prc);

                        // A goal with order_id 5 takes its reward from the achievement's bonus_id;
                        // any other goal uses its own bonus_id.
                        int bonusId = 0;
                        if(goal.order_id == 5)
                        {
                            bonusId = achievData.bonus_id;
                        }
                        else
                        {
                            bonusId = goal.bonus_id;
                        }

                        mBonusIcon.setVisibility(View.VISIBLE);
                        // Copied into a list so the first element can be read; only that first
                        // bonus item is displayed.
                        ArrayList<BonusItemData> item_list = new ArrayList<BonusItemData>(Bonus.bonus_item_list(bonusId));
                        if(item_list.isEmpty() == false)
                        {
                            BonusItemData bonusItem = item_list.get(0);
                            // Only ARTIFACT items have a picture: intField gives the artikul id,
                            // whose file is loaded with a listener that rescales it, and the count
                            // is shown as "x" followed by value1.
                            if(bonusItem.type.equals("ARTIFACT"))
                            {
                                int artikulId = bonusItem.intField();
                                ArtikulData artikulData = ArtikulStorage.getArtikul(artikulId);
                                NewImageLoadingListener l = new NewImageLoadingListener();
                                String artFileName = artikulData.getFullFileName();
                                ImageLoader.getInstance().displayImage(artFileName, mBonusIcon, options, l);
                                mBonusCount.setText("x" + bonusItem.value1);
                            }
                            else
                            {
                                Log.e("vvv", new StringBuilder().append("ЭЛЕМЕНТ НЕ ЯВ-СЯ АРТЕФАКТОМ ДЛЯ БОНУСА bonusId=").append(bonusId).toString());
                                // A non-artifact reward hides the icon and puts placeholder text
                                // in the count.
                                mBonusIcon.setVisibility(View.INVISIBLE);
                                mBonusCount.setText("notArtifact");
                            }
                        }
                        else
                        {
                            // With no bonus items the icon is hidden, and the count keeps whatever
                            // text it already had.
                            Log.e("vvv", new StringBuilder().append("НЕТ ЭЛЕМЕНТОВ БОНУСА ДЛЯ bonusId=").append(bonusId).toString());
                            mBonusIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                    // only the user's current goal is processed
                    break;
                }
                i++;
            }

            // Unlike unpackLittle, this leaves the description as the loop set it.
            if(allStagesComplete)
            {
                mCongratulation.setVisibility(View.VISIBLE);
                mProgressInfo.setVisibility(View.INVISIBLE);
                mBonusIcon.setVisibility(View.INVISIBLE);
                mProgressTitle.setVisibility(View.INVISIBLE);
                mBonusCount.setVisibility(View.INVISIBLE);
                mAchievItemProgressLayout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fits the loaded bonus bitmap into a 60 by 60 box using getScale, then moves the view down by
     * 9. Being static, it keeps no reference to a row.
     */
    private static class NewImageLoadingListener extends SimpleImageLoadingListener
    {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
        {
            float scale = getScale(loadedImage.getWidth(), loadedImage.getHeight(), 60, 60);
            ImageView mBonusIcon = (ImageView) view;
            mBonusIcon.setScaleX(scale);
            mBonusIcon.setScaleY(scale);
            mBonusIcon.setTranslationY(9.0f);
        }
    }


    /**
     * Returns the factor that fits a _w by _h image inside _nw by _nh while keeping its aspect
     * ratio, taking the larger of the two ratios: 120x90 into 60x60 gives cw=2, ch=1.5, so 0.5
     * (60x45). Smaller images get factors above 1: 30x30 gives 2.
     */
    public static float getScale(int _w, int _h, int _nw, int _nh)
    {
        float w = _w;
        float h = _h;
        float nw = _nw;
        float nh = _nh;

        float cw = (w / nw);
        float ch = (h / nh);

        return 1.0f / (cw > ch ? cw : ch);
    }

    @Override
    public void onClick(View v)
    {

    }
}
