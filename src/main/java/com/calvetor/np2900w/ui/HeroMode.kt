/*
 * Declares seven fixed states, with nothing beyond their names and order.
 */
package com.calvetor.np2900w.ui

enum class HeroMode { Ready, Receiving, Printing, Waiting, Attention, Error, Offline }
