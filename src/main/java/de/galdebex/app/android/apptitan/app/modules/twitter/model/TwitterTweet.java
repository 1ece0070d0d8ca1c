/*
 * Wraps the JSON of one tweet and turns it into display values: author, relative age, text without
 * links, first link and first media item. The constructor unwraps a retweet so every getter reads
 * the original tweet, and it keeps only the retweeter's name from the outer object. A null tweet
 * object marks the empty-list placeholder; the getters read tweetJson directly, so they are meant
 * for items built from a real tweet. The stored Context is used only to look up the localized
 * strings in getTimeAgo.
 */
package de.galdebex.app.android.apptitan.app.modules.twitter.model;

import android.content.Context;
import android.util.Patterns;

import de.apptitan.mobileapi.z67p60.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterTweet
{
    private boolean isRetweet = false;
    private String retweeterName;
    /**
     * For a retweet this holds the inner retweeted_status object rather than the object passed in,
     * so author, text, links and media all describe the original tweet.
     */
    private JSONObject tweetJson;
    private Context context;

    public TwitterTweet(JSONObject tweetObject, Context context)
    {
        this.tweetJson = tweetObject;

        // the empty list item has no tweet object
        JSONObject retweeted = (tweetJson != null) ? tweetJson.optJSONObject("retweeted_status") : null;
        // The retweeter's name must be read from the outer object's user before tweetJson is
        // replaced below, because afterwards user would be the original author.
        if (retweeted != null)
        {
            isRetweet = true;
            JSONObject retweeter = tweetJson.optJSONObject("user");
            retweeterName = retweeter.optString("name");
            tweetJson = retweeted;
        }

        this.context = context;
    }

    public boolean isRetweet()
    {
        return isRetweet;
    }

    public JSONObject getTweetJson()
    {
        return tweetJson;
    }

    public String getRetweeterName()
    {
        return retweeterName;
    }

    public String getUserName()
    {
        JSONObject user = tweetJson.optJSONObject("user");

        if (user == null)
        {
            return null;
        }

        return user.optString("name");
    }

    /**
     * Generates the relative tweet date.
     *
     * @return The relative tweet date.
     */
    public String getTimeAgo()
    {
        // The pattern follows the created_at layout of Twitter's API, with the weekday and month
        // as names and the zone before the year. Locale.ENGLISH makes those names parse the same
        // on devices set to any language.
        SimpleDateFormat twitterDateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);

        Calendar c = Calendar.getInstance();
        Date now = c.getTime();

        String createdAt = tweetJson.optString("created_at");
        if (createdAt == null)
        {
            return null;
        }

        Date tweetDate = null;
        try
        {
            // A string that does not fit the pattern makes this method return null instead of a
            // relative date.
            tweetDate = twitterDateFormat.parse(createdAt);
        } catch (ParseException exception)
        {
            exception.printStackTrace();
            return null;
        }

        if (tweetDate == null)
        {
            return null;
        }

        // difference in seconds
        float timeDiff = ((now.getTime() - tweetDate.getTime()) / 1000.0F);
        //SecToMin
        timeDiff /= 60;
        //MinToHour
        timeDiff /= 60;
        //HourToDay
        timeDiff /= 24;
        //DayToMonth
        timeDiff /= 30;

        // At this point timeDiff is measured in 30-day months. For example, 45 days gives 1.5,
        // which lies in [1, 12), and Math.round gives 2, so the result is the "for" string, then
        // 2, then the month string.
        if ((timeDiff >= 1) && (timeDiff < 12)) // between a month and year
        {
            if (Math.round(timeDiff) == 1)
            {
                return context.getResources().getString(R.string.twitter_module_date_one_month);
            } else
            {
                return context.getResources().getString(R.string.twitter_module_date_for) + " " + Math.round(timeDiff) +" " + context.getResources().getString(R.string.twitter_module_date_month);
            }
        } else if (timeDiff >= 12) // a year or more
        {
            // Converts to years of twelve 30-day months. For example, 400 days is 13.33 months,
            // which becomes 1.11 years and rounds to 1, so the single-year string is returned.
            timeDiff /= 12;

            if (Math.round(timeDiff) == 1)
            {
                return context.getResources().getString(R.string.twitter_module_date_one_year);
            } else
            {
                return context.getResources().getString(R.string.twitter_module_date_for) + " " + Math.round(timeDiff) + " " + context.getResources().getString(R.string.twitter_module_date_year);
            }
        } else //less than a month
        {
            // Converts back to days. Because Math.round is checked first, anything from 0.5 up to
            // just under 1.5 days reads as "one day". For example, 0.6 days rounds to 1.
            timeDiff *= 30; // back to days

            if (Math.round(timeDiff) == 1) // about a day
            {
                return context.getResources().getString(R.string.twitter_module_date_one_day);
            } else
            {
                // Only values below 0.5 days or from 1.5 days up reach here, so this branch covers
                // under half a day. For example, 1.5 days rounds to 2 and falls to the days case.
                if (timeDiff < 1) // less than a day
                {
                    // Converts to hours. For example, 0.25 days is 6 hours, which is not about one
                    // and not under one, so it returns the "for" string, then 6, then the hour
                    // string.
                    timeDiff *= 24;

                    if (Math.round(timeDiff) == 1) // about an hour
                    {
                        return context.getResources().getString(R.string.twitter_module_date_one_hour);
                    } else if (timeDiff < 1) // less than an hour
                    {
                        // Converts to minutes. For example, 0.3 hours is 18 minutes. Values from
                        // 0.5 to 1.5 minutes give the one-minute string.
                        timeDiff *= 60;
                        if (Math.round(timeDiff) == 1) // about a Minute
                        {
                            return context.getResources().getString(R.string.twitter_module_date_one_minute);
                        } else // minutes
                        {
                            return context.getResources().getString(R.string.twitter_module_date_for) + " " + Math.round(timeDiff) + " " + context.getResources().getString(R.string.twitter_module_date_minute);
                        }
                    } else // hours
                    {
                        return context.getResources().getString(R.string.twitter_module_date_for) + " " + Math.round(timeDiff) + " " + context.getResources().getString(R.string.twitter_module_date_hour);
                    }
                } else // days
                {
                    return context.getResources().getString(R.string.twitter_module_date_for) + " " + Math.round(timeDiff) + " " + context.getResources().getString(R.string.twitter_module_date_day);
                }
            }
        }
    }

    /**
     * Generates the display text of the tweet remove all URLs.
     *
     * @return Returns the display text of the tweet.
     */
    public String getText()
    {
        String text = tweetJson.optString("text");

        // Text with no "http" at all is returned unchanged, which skips the word-by-word scan.
        if (!text.contains("http"))
        {
            return text;
        } else

        // remove all url's
        {
            String filtered = "";
            // A space is put before each line break so that a link at the end of a line splits off
            // as its own word. The break then stays at the start of the next word and is kept.
            // Each kept word gets a leading space, so the filtered text starts with a space.
            text = text.replace("\n", " \n");
            for (String word : text.split(" "))
            {
                if (!Patterns.WEB_URL.matcher(word.trim()).matches())
                {
                    filtered = filtered + " " + word;
                }
            }

            return filtered;
        }
    }

    /**
     * Uses only the first entry of entities.urls. It returns null when there are no entities, no
     * entries, or a non-object first entry. getDisplayUrl below reads the same entry.
     */
    public String getExpandedUrl()
    {
        JSONObject entities = tweetJson.optJSONObject("entities");

        if (entities == null)
        {
            return null;
        }

        JSONArray urls = entities.optJSONArray("urls");

        if (urls.length() == 0)
        {
            return null;
        }

        JSONObject urlObject = urls.optJSONObject(0);

        if (urlObject == null)
        {
            return null;
        }

        return urlObject.optString("expanded_url");
    }

    public String getDisplayUrl()
    {
        JSONObject entities = tweetJson.optJSONObject("entities");

        if (entities == null)
        {
            return null;
        }

        JSONArray urls = entities.optJSONArray("urls");

        if (urls.length() == 0)
        {
            return null;
        }

        JSONObject urlObject = urls.optJSONObject(0);

        if (urlObject == null)
        {
            return null;
        }

        return urlObject.optString("display_url");
    }

    /**
     * This and the next two getters read the first element of extended_entities.media and return
     * its https image URL, display URL or short url respectively. They return null when that
     * element is missing.
     */
    public String getMediaImageUrl()
    {
        JSONObject entities = tweetJson.optJSONObject("extended_entities");

        if (entities == null)
        {
            return null;
        }

        JSONArray media = entities.optJSONArray("media");

        if (media.length() == 0)
        {
            return null;
        }

        JSONObject mediaObject = media.optJSONObject(0);

        if (mediaObject == null)
        {
            return null;
        }

        return mediaObject.optString("media_url_https");
    }

    public String getMediaDisplayUrl()
    {
        JSONObject entities = tweetJson.optJSONObject("extended_entities");

        if (entities == null)
        {
            return null;
        }

        JSONArray media = entities.optJSONArray("media");

        if (media.length() == 0)
        {
            return null;
        }

        JSONObject mediaObject = media.optJSONObject(0);

        if (mediaObject == null)
        {
            return null;
        }

        return mediaObject.optString("display_url");
    }

    public String getMediaLink()
    {
        JSONObject entities = tweetJson.optJSONObject("extended_entities");

        if (entities == null)
        {
            return null;
        }

        JSONArray media = entities.optJSONArray("media");

        if (media.length() == 0)
        {
            return null;
        }

        JSONObject mediaObject = media.optJSONObject(0);

        if (mediaObject == null)
        {
            return null;
        }

        return mediaObject.optString("url");
    }

    /**
     * For a retweet this is the original author's picture, because tweetJson was replaced in the
     * constructor.
     */
    public String getProfileImageUrl()
    {
        JSONObject user = tweetJson.optJSONObject("user");

        if (user == null)
        {
            return null;
        }

        return user.optString("profile_image_url_https");
    }

}
