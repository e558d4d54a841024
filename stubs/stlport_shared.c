/* Stand-in for the C++ runtime (STLport) the phone shipped beside mhouse-native: an empty library, since mhouse-native is plain C. */
