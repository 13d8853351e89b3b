package io.dcloud.common.DHInterface;

// Stand-in for the DCloud 5+ runtime's base of features (no registry serves it); the runtime
// calls a feature's (IWebview, JSONArray) methods by name.
public class StandardFeature {
}
