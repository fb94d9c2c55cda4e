package com.jallafen.android.common.objects.userworkouts;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.SearchObjectBase;

/**
 * A gym as listed when tagging a workout: the id is the gym id, the term the text shown. Two
 * entries for the same gym are equal whatever their term, score or tagged time.
 */
public class GymSearchObject extends SearchObjectBase {

    /**
     * The id of the "no gym" placeholder; a negative gym id sends no gym.
     */
    private static final String NO_GYM_ID = "-1";

    public GymSearchObject() {
        super();
    }

    public GymSearchObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public GymSearchObject(GymObject gym) {
        id = gym.getUId();
        name = gym.getName();
        term = gym.getName();
    }

    public GymSearchObject(Gym gym) {
        id = String.valueOf(gym.getGymId());
        name = gym.getName();
        term = gym.getName();
    }

    /**
     * A placeholder row showing the given text, with no gym behind it.
     */
    public GymSearchObject(String term) {
        id = NO_GYM_ID;
        this.term = term;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && id != null && id.equals(((GymSearchObject) o).id));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
