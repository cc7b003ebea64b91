/*
 * Declares a class with no state and no behavior.
 */
package com.garsavan.internal.service

class TestUserChecker
