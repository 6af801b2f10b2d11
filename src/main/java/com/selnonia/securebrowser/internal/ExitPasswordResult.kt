/*
 * The three outcomes of checking the supervisor's exit password with the server.
 */
package com.selnonia.securebrowser.internal

enum class ExitPasswordResult { Success, WrongPassword, NetworkError }
