package com.garbevan.ultimate
