// Stand-in for the IDE's Maven dependency: its coordinates, groupId:artifactId:version.
package org.mule.tooling.core.m2.dependency;

public record MavenDependency(String coordinates) {
}
