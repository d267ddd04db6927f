// Stand-in for Fabric Loader's ModContainer (host stand-in, stubs/): one loaded mod, by id.
package net.fabricmc.loader.api;

public record ModContainer(String id) {}
