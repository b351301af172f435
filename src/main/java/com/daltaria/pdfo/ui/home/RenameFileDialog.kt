/*
 * Declares RenameFileDialog as an empty class with no constructor parameters or members.
 */
package com.daltaria.pdfo.ui.home

class RenameFileDialog
