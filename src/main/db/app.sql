-- The database bundled with the app (assets/app.db, the AA_DB_NAME of the manifest), built from
-- this file by scripts/prepare-android.sh. Each table matches its model class column for column
-- (the ORM's rules: table = class name, columns in field order, superclass first), because
-- ContentManager merges the local tables into it with INSERT ... SELECT *.
CREATE TABLE BadgeObject (uid TEXT, name TEXT, highResImage_url TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX BadgeObject_name_index ON BadgeObject(name);
CREATE TABLE ExerciseObject (uid TEXT, name TEXT, types TEXT, tips TEXT, steps TEXT,
    variations TEXT, muscle_groups TEXT, other_names TEXT, rank INTEGER,
    primary_muscle_group_id INTEGER, rating INTEGER, difficulty_level TEXT, ex_type TEXT,
    youtube_url TEXT, average_rep_time INTEGER, pace TEXT, scoring_difficulty INTEGER,
    met INTEGER, mechanics_type_id INTEGER,
    PRIMARY KEY(uid, name));
CREATE INDEX ExerciseObject_name_index ON ExerciseObject(name);
CREATE TABLE PlanObject (uid TEXT, name TEXT, recommended_days_per_week TEXT,
    recommended_length INTEGER, plan_type TEXT, diet_keyword TEXT, gender INTEGER,
    premium INTEGER, video_url TEXT, difficulty_level TEXT, large_plan_image TEXT,
    ios_large_plan_image TEXT, rating INTEGER, plan_description TEXT, workouts TEXT, days TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX PlanObject_name_index ON PlanObject(name);
CREATE TABLE PlanWorkoutObject (uid TEXT, name TEXT, workout_plan_id INTEGER, group_id INTEGER,
    workout_description TEXT, sort_order INTEGER,
    PRIMARY KEY(uid, name));
CREATE INDEX PlanWorkoutObject_name_index ON PlanWorkoutObject(name);
CREATE TABLE PlanObjectiveObject (uid TEXT, name TEXT, mOrder INTEGER,
    PRIMARY KEY(uid, name));
CREATE TABLE PlanWorkoutExerciseObject (uid TEXT, name TEXT, time INTEGER, distance REAL,
    exercise_id INTEGER, hours INTEGER, minutes INTEGER, seconds INTEGER, rest_interval REAL,
    is_series INTEGER, alternate_exercises TEXT, sets TEXT, reps TEXT, plan_workout_id INTEGER,
    rep_max_exercise_id INTEGER, rep_max_count TEXT, rep_max_percentages TEXT, weight REAL,
    notes TEXT, sort_order INTEGER,
    PRIMARY KEY(uid, name));
CREATE INDEX PlanWorkoutExerciseObject_name_index ON PlanWorkoutExerciseObject(name);
CREATE TABLE CustomPlanObject (uid TEXT, name TEXT, recommended_days_per_week TEXT,
    recommended_length INTEGER, plan_type TEXT, diet_keyword TEXT, gender INTEGER,
    premium INTEGER, video_url TEXT, difficulty_level TEXT, large_plan_image TEXT,
    ios_large_plan_image TEXT, rating INTEGER, plan_description TEXT, workouts TEXT, days TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX CustomPlanObject_name_index ON CustomPlanObject(name);
CREATE TABLE FollowerObject (uid TEXT, name TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX FollowerObject_name_index ON FollowerObject(name);
CREATE TABLE GymObject (uid TEXT, name TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX GymObject_name_index ON GymObject(name);
CREATE TABLE GymSearchObject (uid TEXT, name TEXT, term TEXT, score INTEGER, tagged_time INTEGER,
    PRIMARY KEY(uid, name));
CREATE INDEX GymSearchObject_name_index ON GymSearchObject(name);
CREATE TABLE MuscleGroupObject (uid TEXT, name TEXT, common_name TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX MuscleGroupObject_name_index ON MuscleGroupObject(name);
CREATE TABLE NotificationObject (awardtext TEXT, read INTEGER, time INTEGER, level INTEGER,
    type TEXT, userimage TEXT, link TEXT, user_id INTEGER, string TEXT, display TEXT, header TEXT,
    PRIMARY KEY(time));
CREATE TABLE UserObject (uid TEXT, name TEXT, term TEXT, score INTEGER, tagged_time INTEGER,
    slug TEXT, image TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX UserObject_name_index ON UserObject(name);
CREATE TABLE UserWorkoutExerciseObject (uid TEXT, name TEXT, exercise_id INTEGER, time INTEGER,
    distance REAL, difficulty TEXT, sort_order INTEGER, rest INTEGER, superset INTEGER,
    workout_id INTEGER, total_points INTEGER, total_weight REAL, total_reps INTEGER,
    total_time INTEGER, total_calories INTEGER, notes TEXT, ex_type TEXT, hours INTEGER,
    minutes INTEGER, seconds INTEGER, pr INTEGER, sr INTEGER, created_at INTEGER,
    updated_at INTEGER, fields TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX UserWorkoutExerciseObject_name_index ON UserWorkoutExerciseObject(name);
CREATE TABLE UserWorkoutExerciseSetObject (uid TEXT, name TEXT, reps INTEGER, weight REAL,
    time INTEGER, total_points INTEGER, total_weight REAL, difficulty INTEGER,
    workout_exercise_id INTEGER, distance REAL, distance_measurement TEXT, pr INTEGER, sr INTEGER,
    PRIMARY KEY(uid, name));
CREATE INDEX UserWorkoutExerciseSetObject_name_index ON UserWorkoutExerciseSetObject(name);
CREATE TABLE UserWorkoutObject (uid TEXT, name TEXT, user_id INTEGER, total_points INTEGER,
    total_calories INTEGER, notes TEXT, mood INTEGER, workout_plan_id INTEGER,
    workout_plan_name TEXT, workout_name TEXT, total_weight REAL, total_distance REAL,
    sort_order INTEGER, pr_time INTEGER, pr_weight INTEGER, pr_distance INTEGER,
    pr_points INTEGER, pr_calories INTEGER, rank_time INTEGER, rank_weight INTEGER,
    rank_distance INTEGER, rank_calories INTEGER, rank_points INTEGER, plan_workout_id INTEGER,
    user_plan_id INTEGER, clientId INTEGER, favorite INTEGER, workout_date INTEGER, url TEXT,
    total_workout_time INTEGER, completed INTEGER, gym_id INTEGER, buddies TEXT, gym TEXT,
    PRIMARY KEY(uid, name));
CREATE INDEX UserWorkoutObject_name_index ON UserWorkoutObject(name);
CREATE TABLE FavoriteObject (favoriteType TEXT, uid TEXT, favoriteable_id INTEGER,
    PRIMARY KEY(favoriteType, uid));

-- Content shipped with the app; the server's sync adds to it.
INSERT INTO MuscleGroupObject (uid, name, common_name) VALUES
    ('1', 'Chest', 'Chest'), ('2', 'Back', 'Back'), ('3', 'Quadriceps', 'Legs'),
    ('4', 'Abdominals', 'Core');
INSERT INTO ExerciseObject (uid, name, primary_muscle_group_id, difficulty_level, met) VALUES
    ('1', 'Push-Up', 1, 'Beginner', 8), ('2', 'Bench Press', 1, 'Intermediate', 6);
