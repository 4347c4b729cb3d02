/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.api;
