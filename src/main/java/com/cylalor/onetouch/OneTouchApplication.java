/*
 * Boots the Spring application, whose component scanning and auto-configuration start from this
 * package, and passes the command-line arguments through to Spring.
 */
package com.cylalor.onetouch;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** ------------------------------------------
 * 
 * Starts the one-touch login web app
 * 
 ------------------------------------------*/
@SpringBootApplication
public class OneTouchApplication {

	public static void main(String[] args) {
		SpringApplication.run(OneTouchApplication.class, args);
	}
}
