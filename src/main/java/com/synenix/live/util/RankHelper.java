/*
 * Maps a user's level and sex to rank badge drawables and to a text giving the experience still
 * needed, using two five-icon arrays and level tables from resources.
 */
package com.synenix.live.util;

import android.content.Context;

import com.synenix.live.R;

public class RankHelper {
    private static volatile RankHelper instance = null;

    private int[] maleIcons = new int[]{
            R.drawable.ic_male_1, R.drawable.ic_male_2, R.drawable.ic_male_3,
            R.drawable.ic_male_4, R.drawable.ic_male_5,
    };

    private int[] femaleIcons = new int[]{
            R.drawable.ic_female_1, R.drawable.ic_female_2, R.drawable.ic_female_3,
            R.drawable.ic_female_4, R.drawable.ic_female_5,
    };

    public static RankHelper getHelper() {
        if (instance == null)
            synchronized (RankHelper.class) {
                if (instance == null)
                    instance = new RankHelper();
            }
        return instance;
    }

    /**
     * Each badge covers ten levels and the last absorbs the rest: level 37 gives index 3, the
     * fourth icon; level 80 gives 8, clamped to 4, the fifth. Only sex 2 picks female icons.
     */
    public int getRankIconBy(int index, int sex) {
        index /= 10;
        if (index >= femaleIcons.length)
            index = femaleIcons.length - 1;
        return sex == 2 ? femaleIcons[index] : maleIcons[index];
    }

    /**
     * Returns the helper's own array, so writes into it change later lookups.
     */
    public int[] getRankIconsBy(int sex) {
        return sex == 2 ? femaleIcons : maleIcons;
    }

    /**
     * 获取对应等级对应的经验值
     *
     * @param context 当前的context
     * @param sex     性别
     * @param index   等级
     * @param experience 经验
     * @return String
     */
    public String getRankExperienceBy(Context context, int sex, int index, int experience) {
        // Unlike the icon methods, only sex 1 selects the male table here; any other value,
        // including 0, reads the female table.
        return sex == 1 ? maleExperience(context.getApplicationContext(), index, experience) :
                femaleExperience(context.getApplicationContext(), index, experience);
    }

    private String femaleExperience(Context context, int index, int experience) {
        int[] female = context.getResources().getIntArray(R.array.anchor_level);
        // The amount is the table entry at index minus experience: an entry of 500 with 320
        // experience formats 180. Index 0 and indexes past the table give the fixed top-level
        // text.
        return index < female.length && index > 0 ?
                context.getString(R.string.text_rank_experience_female, female[index] - experience) :
                "您已是最高等级";
    }

    private String maleExperience(Context context, int index, int experience) {
        int[] female = context.getResources().getIntArray(R.array.user_level);
        return index < female.length ?
                context.getString(R.string.text_rank_experience_male, female[index] - experience) :
                "您已是最高等级";
    }

}
