// Stand-in for YACL's ControllerBuilder, written for this project's callers: how an option's value
// is edited and shown.
package dev.isxander.yacl3.api.controller;

public interface ControllerBuilder<T> {
}
