package com.mivorio.dev809073.app926648;

/**
 * Stand-in for the ad service's configuration: only the placement the screens name.
 */
final class AdConfig
{
	enum AdPlacement
	{
		CONTENT
	}
}
