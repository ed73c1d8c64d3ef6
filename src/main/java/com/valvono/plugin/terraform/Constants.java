package com.valvono.plugin.terraform;

/**
 * Constants of the Terraform tasks, none shared yet.
 */
public interface Constants {
}
