/*
 * Marks each response it filters as cacheable by adding an Expires header one day ahead and a long
 * Cache-Control max-age. It then passes the request down the chain and prints the request URL to
 * standard output afterwards.
 */
package com.jaltatia.vsp.webconsole.system;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheFilter implements Filter {

	FilterConfig filterConfig = null;

	public void init(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		Long nowLong = System.currentTimeMillis();
		// 86400000 ms = 24 × 60 × 60 × 1000.
		nowLong += 86400000; // add one day
		Date inOneDay = new Date(nowLong);
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
		((HttpServletResponse) res).setHeader("Expires", dateFormat.format(inOneDay));
		((HttpServletResponse) res).setHeader("Cache-Control", "max-age=10000000000");
		
		// The headers are set before the chain runs, so they are on the response before downstream
		// output can commit it.
		chain.doFilter(req, res);
		
		System.out.println(((HttpServletRequest)req).getRequestURL());
	}

	public void destroy() {
		this.filterConfig = null;
	}

}
