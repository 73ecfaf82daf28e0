package io.dcloud.feature.uniapp.ui.component;

/** Stand-in for DCloud's uni-app runtime: the container a component is placed in. */
public class AbsVContainer {
}
