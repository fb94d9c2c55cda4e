/*
 * Holds the workout being logged in one static instance: the form object, total workout time, rest
 * time, a running flag and a set of stats listeners, all reached through static methods.
 * onValueChanged reacts to the "time" and "time_set" keys by writing the total time into the form
 * and asking each listener to refresh its stats. clear() drops the form and the listeners, while
 * the times and the running flag keep their values.
 */
package com.jallafen.android.common.workoutForm;

import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.lorretor.android.util.ObjectUtils;

import java.util.HashSet;

public final class CurrentWorkoutForm implements OnValueChangedListener
	{
	private UserWorkoutFormObject	mWorkoutForm;
	private long					mTotalWorkoutTime;
	private long					mRestTime;
	/**
	 * Adding the same listener twice registers it once, and the order in which listeners are
	 * notified is not defined.
	 */
	private final HashSet<StatsListener>	listeners		= new HashSet<StatsListener>();
	private static final CurrentWorkoutForm	sInstance	= new CurrentWorkoutForm();
	private Boolean totalTimerIsRunning = false;

	public static CurrentWorkoutForm getInstance()
		{
		return sInstance;
		}

	public static void clear()
		{
		getInstance().mWorkoutForm = null;
		getInstance().listeners.clear();
		}

	public static void setWorkoutForm( UserWorkoutFormObject workoutForm )
		{
		getInstance().mWorkoutForm = workoutForm;
		}

	public static UserWorkoutFormObject getWorkoutForm()
		{
		return getInstance().mWorkoutForm;
		}

	public static void addListener( StatsListener statsListener )
		{
		getInstance().listeners.add( statsListener );
		}

	public static void removeListener( StatsListener statsListener )
		{
		getInstance().listeners.remove( statsListener );
		}

	private CurrentWorkoutForm()
		{

		}

	public static void setTotalWorkoutTime( long totalWorkoutTime )
		{
		getInstance().mTotalWorkoutTime = totalWorkoutTime;
		}

	public static void setRestTime( long restTime )
		{
		getInstance().mRestTime = restTime;
		}

	public static long getTotalWorkoutTime()
		{
		return getInstance().mTotalWorkoutTime;
		}

	public static long getRestTime()
		{
		// Integer division by 1000, so a stored value of 90500 returns 90.
		return ( getInstance().mRestTime / 1000l );
		}

	public static void setTotalTimerIsRunning( Boolean totalTimerIsRunning )
		{
		getInstance().totalTimerIsRunning = totalTimerIsRunning;
		}

	public static Boolean getTotalTimerIsRunning()
		{
		return getInstance().totalTimerIsRunning;
		}
	
	@Override
	public void onValueChanged( double value, String object )
		{
		if(object.equals( "time_set" ))
			{
			// Moves the start by the old total minus the new value. With a start of 10000, a total
			// of 600 and a value of 400, the start becomes 10200. This must run before
			// setTotalTime below, because that call overwrites the total it reads.
			long newWorkoutStartTime = ( long ) (getWorkoutForm().getStartLoggingTime() + ( getWorkoutForm().getTotalWorkoutTime() - value ));
			getWorkoutForm().setStartLoggingTime( newWorkoutStartTime );
			}
		// ObjectUtils.equals is given both keys here, so after a "time_set" shift the same value
		// also updates the total time and notifies each listener.
		if(ObjectUtils.equals( object, "time", "time_set" ))
			{
			getWorkoutForm().setTotalTime( ( long ) value );
			for(StatsListener listener : listeners)
				{
				listener.updateLogStats();
				}
			}
		}
	}
