package com.beltetia.justatask;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The AppUpdate plug-in that MainActivity registers. It has no methods yet. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {}
