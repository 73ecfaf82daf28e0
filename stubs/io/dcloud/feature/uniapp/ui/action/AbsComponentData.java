package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for DCloud's uni-app runtime: a component's page data; this plugin reads none of it. */
public class AbsComponentData {
}
