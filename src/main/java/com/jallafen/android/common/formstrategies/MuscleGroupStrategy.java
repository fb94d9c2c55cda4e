package com.jallafen.android.common.formstrategies;

import java.util.HashMap;
import java.util.Locale;

/**
 * Anatomical names for the everyday muscle group names, for section headers.
 */
public class MuscleGroupStrategy {

    private static final HashMap<String, String> MEDICAL_NAMES = new HashMap<>();

    static {
        MEDICAL_NAMES.put("abs", "Rectus Abdominis");
        MEDICAL_NAMES.put("abdominals", "Rectus Abdominis");
        MEDICAL_NAMES.put("biceps", "Biceps Brachii");
        MEDICAL_NAMES.put("calves", "Gastrocnemius");
        MEDICAL_NAMES.put("chest", "Pectoralis Major");
        MEDICAL_NAMES.put("forearms", "Forearm Flexors");
        MEDICAL_NAMES.put("glutes", "Gluteus Maximus");
        MEDICAL_NAMES.put("hamstrings", "Biceps Femoris");
        MEDICAL_NAMES.put("lats", "Latissimus Dorsi");
        MEDICAL_NAMES.put("lower back", "Erector Spinae");
        MEDICAL_NAMES.put("middle back", "Rhomboids");
        MEDICAL_NAMES.put("neck", "Sternocleidomastoid");
        MEDICAL_NAMES.put("quads", "Quadriceps");
        MEDICAL_NAMES.put("shoulders", "Deltoids");
        MEDICAL_NAMES.put("traps", "Trapezius");
        MEDICAL_NAMES.put("triceps", "Triceps Brachii");
    }

    /**
     * The anatomical name for a muscle group name (any letter case); a name without one is
     * returned unchanged.
     */
    public static String getMedicalMuscleGroupName(String name) {
        String medical = MEDICAL_NAMES.get(name.trim().toLowerCase(Locale.US));
        return medical != null ? medical : name;
    }
}
