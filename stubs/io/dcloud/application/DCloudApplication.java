package io.dcloud.application;

import android.app.Application;

// Stand-in for the DCloud 5+ runtime (no registry serves it): a plain Application.
public class DCloudApplication extends Application {
}
