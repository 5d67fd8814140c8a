package com.soltatra.space.tools.config.res;

/**
 * Anchor of the install resources (conf templates, security and properties defaults): they are
 * loaded beside this class.
 */
public class ConfigResourceUtil
{
}
