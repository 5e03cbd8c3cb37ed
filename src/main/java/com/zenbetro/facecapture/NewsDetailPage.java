/*
 * Displays one news item in a WebView. When the item has no stored content, fetchContent posts to
 * the item URL and scrapes the title, post time and body from the returned HTML with Jsoup. It
 * saves the body through NewsDao and triggers rendering with message -100. Otherwise loadContent
 * renders at once, cleaning the body and filling it, together with the escaped title, into a raw
 * HTML template.
 */
package com.zenbetro.facecapture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellario.cloud.model.NewsInfo;
import com.zenbetro.cloud.social.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

public class NewsDetailPage extends PageController{

	private WebView webView ;
	private NewsInfo news ;
	public NewsDetailPage(Activity activity,NewsInfo news) {
		super(activity);
		this.news = news ;
		initView() ;
	}
	
	/**
	 * Reads the stream to its end one byte at a time and closes it even when reading fails. The
	 * bytes are decoded with the platform default charset.
	 */
	private String readStream(InputStream is) throws IOException{  
        ByteArrayOutputStream bo = new ByteArrayOutputStream();  
        try{
            int i = is.read();  
            while(i != -1){  
                bo.write(i);  
                i = is.read();  
            }  
        }finally{
            is.close();
        }
        return bo.toString();  
    }  
	private void initView(){
		super.initView(R.layout.show_new_info_view, "查看资讯");
		webView =findView (R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webSettings.setUseWideViewPort(true);
		// Downloads started from the page are handed to whatever app handles ACTION_VIEW for that
		// URL.
		webView.setDownloadListener(new DownloadListener() {  
            @Override  
            public void onDownloadStart(String url, String userAgent,  
                    String contentDisposition, String mimetype, long contentLength) {   
                Log.v("OA", "donwloadurl:"+url);  
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
                activity.startActivity(intent);
            }  
        }); 
		if(!StringUtils.hasText(news.getContent())){
			this.fetchContent() ;
		}else{
			loadContent();
		}
	}
	
	private void loadContent(){
            try {  
            	String template = readStream(activity.getResources().openRawResource(R.raw.show_content));  
            	
                if (!"".equals(template)) {  
                    String url = news.getUrl() ;
                    // Keeps the URL up to and including its last slash, so "a/b/c.html" gives
                    // "a/b/". A URL with no slash gives an empty base.
                    String baseUrl = url.substring(0, url.lastIndexOf("/")+1) ;
                    
                	// Jsoup keeps only the tags and attributes allowed by the relaxed whitelist
                	// and resolves relative links against baseUrl.
                	String tmp = Jsoup.clean(news.getContent(), baseUrl, Whitelist.relaxed()) ;
                	// Renaming these CSS property names turns inline styles such as
                	// "font-size:20px" into "fs:20px". The WebView does not recognise the renamed
                	// properties, so the article's own values for them are not applied.
                	tmp = tmp.replaceAll("text-indent", "ti") ;
                	tmp = tmp.replaceAll("white-space", "ws") ;
                	tmp = tmp.replaceAll("line-height", "lh") ;
                	tmp = tmp.replaceAll("font-size", "fs") ;
                	tmp = tmp.replaceAll("font-family", "ff") ;
                    String title = news.getTitle() == null ? "" : TextUtils.htmlEncode(news.getTitle()) ;
                    // quoteReplacement stops a "$" or "\" in the title or body from being read as
                    // a group reference. Every occurrence of each placeholder is replaced.
                    String data = template.replaceAll("trs_title", Matcher.quoteReplacement(title)).replaceAll("trs_content", Matcher.quoteReplacement(tmp));  
                    
                    // baseUrl lets relative resources in the content resolve against the article's
                    // location.
                    webView.loadDataWithBaseURL(baseUrl,data,"text/html",  
                            "UTF-8",null); 
                } 
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
	}
	@Override
	public void handleMessage(Message msg){
		super.handleMessage(msg);
		// -100 is sent by fetchContent once the scraped content is stored on news.
		if(msg.what==-100){
			loadContent() ;
		}
	}
	
	public void fetchContent(){
		this.showProgress() ;
		NetworkHelper.getInstance().postRequest(news.getUrl(), null, new ResultCallback() {
			
			@Override
			public void onSuccess(String response) {
				try{
					Document doc = Jsoup.parse(response) ;
					// Each lookup assumes its element exists; a missing one throws into the catch
					// below, which shows a failure toast. The post time is the second i element
					// under the first em.
					Element rootElement = doc.getElementsByClass("xiangxi").first().getElementsByTag("dd").first() ;
					
					Element h3Tag = rootElement.getElementsByTag("h3").first() ;
					Element emElement = rootElement.getElementsByTag("em").first() ;
					Element timeElement = emElement.getElementsByTag("i").get(1) ;
					//获取标题
					String title = h3Tag.text() ;
					//获取发布时间
					String posttime = timeElement.text() ;
					//获取内容
					String content = rootElement.getElementsByClass("xiangxi_cen").first().html() ;
				
					news.setTitle(title);
					news.setPosttime(posttime);
					news.setContent(content);
					
					NewsDao dao = new NewsDao(activity) ;
					
					// The content is saved by URL before rendering. Rendering runs through message
					// -100 in handleMessage.
					dao.updateContent(news.getUrl(),content);
					sendWhat(-100) ;
				}catch(Exception e){
					e.printStackTrace();
					showToast("加载资讯失败");
				}finally{
					hideProgress() ;
				}
			}
			
			@Override
			public void onFinish(String error) {
				// This callback shows the same failure toast and stops the progress indicator.
				showToast("加载资讯失败");
				hideProgress() ;
			}
			
			@Override
			public void onError(String error, int errorCode) {
				
			}
		});
	}

}
