/*
 * Builds a Catalog from a newsstand XML feed in one pull-parser pass. parse walks the events and
 * keeps two cursors: name holds the latest section element seen (Product, Issue, Article,
 * Advertisement and so on), and text holds the tag of the last start element. Start tags go to the
 * read...Attributes methods, text nodes to the read...Text methods and end tags to the finish...
 * methods. Issues, articles, categories, EULA languages, ad tags and links are built in builder
 * fields and copied into the catalog when their end tag arrives. parse clears the parser in its
 * finally block, so each instance serves one call.
 */
package jp.co.dalvozo.newsstand.main.config;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.base.BaseXmlParser;
import jp.co.dalvozo.newsstand.main.config.Catalog.AdSettings;
import jp.co.dalvozo.newsstand.main.config.Catalog.AdSettings.AdTag;
import jp.co.dalvozo.newsstand.main.config.Catalog.Categories.Category;
import jp.co.dalvozo.newsstand.main.config.Catalog.Groups;
import jp.co.dalvozo.newsstand.main.config.Catalog.Groups.Group;
import jp.co.dalvozo.newsstand.main.config.Catalog.Link;
import jp.co.dalvozo.newsstand.main.config.Catalog.Magazine;
import jp.co.dalvozo.newsstand.main.config.Catalog.Magazine.Publisher;
import jp.co.dalvozo.newsstand.main.config.Catalog.ProductList;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;
import jp.co.dalvozo.newsstand.main.config.Catalog.Translations.Translation;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * The pull parser, the name and text cursors and isNumeric are inherited from BaseXmlParser and
 * shared by every read and finish method below.
 */
class CatalogParser extends BaseXmlParser {
	private static final String	TAG = "c";
	
	/**
	 * Accumulates the whole result; parse returns a copy of it, and the field is nulled
	 * afterwards.
	 */
	private Catalog						catalog = null;
	/**
	 * Slot for the Issue being read: created lazily by readIssueAttributes and cleared by
	 * finishIssue and by finishCategory.
	 */
	private ShelfSlot					issueBuilder = null;
	/**
	 * Article under construction; finishArticle moves a duplicate of it into article and resets
	 * it.
	 */
	private Group						articleBuilder = null;
	/**
	 * Collects the articles of the current issue; finishIssue hands a copy to the catalog's groups
	 * under the issue id.
	 */
	private Groups						article = null;
	private Translation					languageBuilder = null;
	private AdSettings					advertisement = null;
	private AdTag						adtagBuilder = null;
	private Category					categoryBuilder = null;
	private Link						exLink = null;
	/**
	 * Set only between the start and end of EulaAndroid; Language elements outside that range are
	 * ignored.
	 */
	private boolean						inEula = false;
	
	CatalogParser() {
		// The parser is created here, but its input is set only in parse.
		this.parser = Xml.newPullParser();
		this.catalog = new Catalog();
	}
	
	//	<PrivacyPolicyAndroid>
	//		<Url>...</Url>
	//	</PrivacyPolicyAndroid>
	private void readPrivacyPolicyUrl() {
		// The element names inside this section are matched against text, which holds the tag of
		// the start element just before this text node.
		if ("Url".equals(text))
			catalog.setEncodedId(parser.getText());
	}
	
	//	<AsctAndroid>
	// 		<Url>...</Url>
	// 	</AsctAndroid>
	private void readAsctAndroidUrl() {
		if ("Url".equals(text))
			catalog.setEncodedName(parser.getText());
	}
	
	//	<ExLinkAndroid ...>
	//		<Updated>...</Updated>
	//		<Label>...</Label>
	//		<Url>...</Url>
	//	</ExLinkAndroid>
	private void readExLinkText() {
		// The Updated child is stored as the link's alias, not as a date field.
		if ("Updated".equals(text))
			exLink.setAlias(parser.getText());
		else if ("Label".equals(text))
			exLink.setLabel(parser.getText());
		else if ("Url".equals(text))
			exLink.setUrl(parser.getText());
	}
	
	//	<Advertisement ...>
	//		<EnableDate>...</EnableDate>
	//		<DisableDate>...</DisableDate>
	//	</Advertisement>
	private void readAdvertisementText() {
		// These are read only while Advertisement is still the current section, which means before
		// the first Adtag opens, because name then switches to Adtag.
		if ("EnableDate".equals(text))
			advertisement.setEnableDate(parser.getText());
		else if ("DisableDate".equals(text))
			advertisement.setDisableDate(parser.getText());
	}
	
	//	<Adtag ...>
	//		<Url>...</Url>
	//	</Adtag>
	private void readAdtagText() {
		// Url is the only child read for an ad tag; its width and height come from the start-tag
		// attributes.
		if ("Url".equals(text))
			adtagBuilder.setAdUrl(parser.getText());
	}
	
	//	<Category ...>
	private void readCategoryAttributes() {
		// The builder is reused rather than reset between categories, so attributes a new Category
		// omits keep the previous category's values.
		if (categoryBuilder == null) {
			categoryBuilder = new Category();
		}
		
		// Order is the count already stored. The first category gets 0, and a third category gets
		// 2 after two have been stored.
		categoryBuilder.setOrder(catalog.getCategories().getCategories().size());
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("Id".equals(name)) {
				categoryBuilder.setId(value);
			}
			else if ("Name".equals(name)) {
				categoryBuilder.setName(value);
			}
			else if ("Name_EN".equals(name)) {
				categoryBuilder.setNameEn(value);
			}
			else if ("Default".equals(name)) {
				// Boolean.parseBoolean returns true only for "true" in any letter case. Any other
				// value, including a missing value, gives false.
				categoryBuilder.setSelected(Boolean.parseBoolean(value));
			}
		}
	}
	
	// The category builder is kept: the last category is stored again after parsing.
	private void finishCategory() {
		// A duplicate is stored, keyed by the category id, so later changes to the reused builder
		// do not affect it.
		catalog.getCategories().putCategory(categoryBuilder.getId(), categoryBuilder.duplicate());
		issueBuilder = null;
	}
	
	//	<Map ...>
	private void readMapAttributes() {
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("Beacon".equals(name)) {
				// Only the Beacon attribute is read, and it drives the tweet flag.
				catalog.getMagazine().getTweetFlag().setEnabled(Boolean.parseBoolean(value));
			}
		}
		
		// The draw flag is enabled whenever a Map start tag is seen, whatever its attributes are.
		catalog.getMagazine().getDrawFlag().setEnabled(true);
	}
	
	//	<Newsstand ...>
	private void readNewsstandAttributes() {
		// The mode comes from an app string resource, not from the XML. The call repeats for each
		// start tag while Newsstand is the current section.
		catalog.setMode(AppContext.getInstance().getContext().getString(R.string.subscription_type));
	}
	
	//	<Product ...>
	private void readProductAttributes() {
		// This is called for the Product tag and for each child start tag while name is Product.
		// Id and Title attributes on any of those tags therefore overwrite the magazine's values.
		Magazine magazine = catalog.getMagazine();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("Id".equals(name)) {
				magazine.setId(value);
			}
			else if ("Title".equals(name)) {
				magazine.setTitle(value);
			}
		}
		
		catalog.setMagazine(magazine);
	}
	
	//	<Publisher ...>
	private void readPublisherAttributes() {
		// Reads the existing Publisher, updates it from attributes and writes it back; the
		// magazine and publisher objects come from the catalog.
		Publisher publisher = catalog.getMagazine().getPublisher();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("Id".equals(name)) {
				publisher.setId(value);
			}
			else if ("Name".equals(name)) {
				publisher.setName(value);
			}
			else if ("Name_EN".equals(name)) {
				publisher.setNameEn(value);
			}
		}
		
		catalog.getMagazine().setPublisher(publisher);
	}
	
	//	<IssueList ...>
	private void readIssueListAttributes() {
		// Two independent ifs, so a tag carrying both attributes sets both keys.
		Shelf shelf = catalog.getShelf();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("LatestIssue".equals(name)) {
				shelf.setPrimaryKey(value);
			}
			if ("FeaturedIssue".equals(name)) {
				shelf.setSecondaryKey(value);
			}
		}
		
		catalog.setShelf(shelf);
	}
	
	//	<Issue ...>
	private void readIssueAttributes() {
		// Besides the Issue tag itself, this runs for every child start tag inside an Issue except
		// GooglePlayProductId. A child attribute with a matching name lands on the same slot.
		if (issueBuilder == null)
			issueBuilder = new ShelfSlot();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("Id".equals(name)) {
				issueBuilder.setId(value);
			}
			else if ("Title".equals(name)) {
				issueBuilder.setTitle(value);
			}
			else if ("Pages".equals(name)) {
				issueBuilder.setPages(value);
			}
			else if ("ExpandSize".equals(name)) {
				issueBuilder.setExpandSize(value);
			}
			else if ("TrialType".equals(name)) {
				issueBuilder.setTrialType(value);
			}
			else if ("hasStrings".equals(name)) {
				issueBuilder.setHasStrings(Boolean.parseBoolean(value));
			}
			else if ("CategoryId".equals(name)) {
				issueBuilder.setCategoryId(value);
			}
			else if ("hasSearchIndex".equals(name)) {
				issueBuilder.setHasSearchIndex(Boolean.parseBoolean(value));
			}
			else if ("Index".equals(name)) {
				issueBuilder.setIndex(value);
			}
			else if ("Notice".equals(name)) {
				issueBuilder.setNotice(Boolean.parseBoolean(value));
			}
			else if ("Ad".equals(name)) {
				issueBuilder.setAd(Boolean.parseBoolean(value));
			}
			else if ("Marker".equals(name)) {
				// Only the exact, case-sensitive value "off" clears the bullet. Any other value
				// leaves the slot's default.
				if (value.equals("off"))
					issueBuilder.setBulleted(false);
			}
		}
	}
	
	//	<Issue>
	//		<GooglePlayProductId ...>
	private void readIssueTrackEventId() {
		// PartyTrackEventId on the GooglePlayProductId child becomes the slot's note. The
		// element's text is read separately by readIssueText.
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("PartyTrackEventId".equals(name)) {
				issueBuilder.setNote(value);
			}
		}
	}
	
	//	<Article ...>
	private void readArticleAttributes() {
		// The Groups container is created at the first Article of an issue and kept across that
		// issue's articles until finishIssue.
		if (article == null) {
			article = new Groups();
		}
		
		if (articleBuilder == null) {
			articleBuilder = new Group();
		}
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("Id".equals(name))
				articleBuilder.setId(value);
			else if ("Title".equals(name))
				articleBuilder.setTitle(value);
			else if ("Pages".equals(name))
				articleBuilder.setPages(value);
			else if ("ExpandSize".equals(name))
				articleBuilder.setExpandSize(value);
			else if ("hasStrings".equals(name))
				articleBuilder.setHasStrings(Boolean.parseBoolean(value));
			else if ("hasSearchIndex".equals(name))
				articleBuilder.setHasSearchIndex(Boolean.parseBoolean(value));
			else if ("Marker".equals(name)) {
				// As in readIssueAttributes, only the exact value "off" turns the bullet off.
				if (value.equals("off"))
					articleBuilder.setBulleted(false);
			}
		}
	}
	
	//	<Article>
	//		<ArticleGooglePlayProductId ...>
	private void readArticleTrackEventId() {
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("PartyTrackEventId".equals(name)) {
				articleBuilder.setNote(value);
			}
		}
	}
	
	//	<GooglePlaySubscription ...>
	private void readGooglePlaySubscription() {
		// A fresh Product is made for each GooglePlaySubscription tag, so attributes never carry
		// over between products.
		ProductList.Product product = new ProductList.Product();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("ProductId".equals(name))
				product.setProductId(value);
			else if ("Title".equals(name))
				product.setTitle(value);
			else if ("Title_EN".equals(name)){
				// Title_EN is stored as the description, and Description is stored as the Japanese
				// description.
				product.setDescription(value);
			}
			else if ("Description"
					.equals(name))
				product.setDescriptionJa(value);
			else if ("Description_EN".equals(name))
				product.setDescriptionEn(value);
			else if ("Expiration".equals(name))
				product.setExpiration(value);
		}
		
		// Products are keyed by their Expiration value, so two subscriptions with the same
		// Expiration share a key.
		catalog.getProducts().putProduct(product.getExpiration(), product);
	}
	
	//	<EulaAndroid>
	private void startEula() {
		inEula = true;
	}
	
	//	<EulaAndroid>
	//		<Language ...>
	private void readLanguageAttributes() {
		// Outside EulaAndroid no builder is created, and readLanguageText and finishLanguage also
		// do nothing.
		if (inEula) {
			if (languageBuilder == null) {
				languageBuilder = new Translation();
			}
			
			int n = parser.getAttributeCount();
			for (int i = 0; i < n; ++i) {
				String name = parser.getAttributeName(i);
				String value = parser.getAttributeValue(i);
				
				if ("Lang".equals(name))
					languageBuilder.setLang(value);
			}
		}
	}
	
	//	<Advertisement>
	private void readAdvertisementAttributes() {
		// Created at the first Advertisement start tag. Because this also runs for child start
		// tags such as EnableDate, the existing settings object is kept.
		if (advertisement == null)
			advertisement = new AdSettings();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("DisplayTime".equals(name)) {
				// A non-numeric DisplayTime leaves the display time unset instead of throwing.
				if (isNumeric(value))
					advertisement.setDisplayTime(Integer.valueOf(value));
			}
		}
	}
	
	//	<Advertisement>
	//		<Adtag ...>
	private void readAdtagAttributes() {
		if (adtagBuilder == null)
			adtagBuilder = new AdTag();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			// Type is taken as is. Width and Height are set only when isNumeric accepts them, and
			// otherwise stay at the AdTag's defaults.
			if ("Type".equals(name)) {
				adtagBuilder.setType(value);
			}
			else if ("Width".equals(name)) {
				if (isNumeric(value))
					adtagBuilder.setWidth(Integer.valueOf(value));
			}
			else if ("Height".equals(name)) {
				if (isNumeric(value))
					adtagBuilder.setHeight(Integer.valueOf(value));
			}
		}
	}
	
	//	<PartyTrackAndroid ...>
	private void readPartyTrackAttributes() {
		// Each PartyTrackAndroid tag builds new credentials and replaces any earlier ones. A
		// non-numeric AppId is skipped.
		Catalog.AppCredentials creds = new Catalog.AppCredentials();
		
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			
			if ("AppId".equals(name)) {
				if (isNumeric(value))
					creds.setAppId(Integer.valueOf(value));
			}
			else if ("AppKey".equals(name)) {
				creds.setAppKey(value);
			}
		}
		
		catalog.setCredentials(creds);
	}
	
	private void startExLink(){
		// Created once per link section and filled by readExLinkText until finishExLink stores it.
		if (exLink == null)
			exLink = new Link();
	}
	
	private void finishIssue() {
		// Groups are stored before the slot is cleared because they are keyed by issueBuilder's
		// id.
		if (article != null) {
			catalog.getGroups().put(issueBuilder.getId(), article.copy());
			article = null;
		}
		
		if (issueBuilder != null) {
			// The slot is stored keyed by its Id attribute, and a duplicate is kept so the builder
			// can be dropped.
			catalog.getShelf().putSlot(issueBuilder.getId(), issueBuilder.duplicate());
			issueBuilder = null;
		}
	}
	
	private void finishArticle() {
		// Expects the Article to sit inside an Issue, so that both issueBuilder and article exist.
		// Each article records the id of the issue it belongs to.
		articleBuilder.setShelfId(issueBuilder.getId());
		article.putGroup(articleBuilder.getId(), articleBuilder.duplicate());
		articleBuilder = null;
	}
	
	private void finishEula() {
		inEula = false;
	}
	
	private void finishLanguage() {
		if (inEula) {
			// Translations are keyed by their Lang attribute.
			catalog.getTranslations().putTranslation(languageBuilder.getLang(), languageBuilder.copy());
			languageBuilder = null;
		}
	}
	
	private void finishAdvertisement() {
		// The ad settings, including every ad tag collected so far, are copied into the catalog
		// when Advertisement closes.
		catalog.setAds(advertisement.copy());
		advertisement = null;
	}
	
	private void finishAdtag() {
		// Ad tags are keyed by their width as a string. A tag with Width="320" is stored under
		// "320", so two tags of the same width share a key.
		String key = String.valueOf(adtagBuilder.getWidth());
		advertisement.putAdTag(key, adtagBuilder.copy());
		adtagBuilder = null;
	}	
	
	private void finishExLink(){
		// Only the most recently closed ExLinkAndroid section is kept on the catalog.
		catalog.setLink(exLink.copy());
		exLink = null;
	}
	
	private void readProductText() {
		// This is reached for Product children, and also for children after a Publisher or Map
		// closes, because the END_TAG branch sets name back to Product.
		Magazine magazine = catalog.getMagazine();
		
		if ("ContentType".equals(text)) {
			magazine.setContentType(parser.getText());
		}
		else if ("PublishCycle".equals(text)) {
			magazine.setPublishCycle(parser.getText());
		}
		else if ("DiscontinuanceDate".equals(text)) {
			magazine.setDiscontinuanceDate(parser.getText());
		}
		else if ("RecommendPage".equals(text)) {
			// Uses the same parseBoolean rule as the attributes: only "true" in any case enables
			// the flag.
			magazine.setRecommendPage(Boolean.parseBoolean(parser.getText()));
		}
		else if ("Draw".equals(text)) {
			magazine.setDraw(Boolean.parseBoolean(parser.getText()));
		}
		else if ("Tweet".equals(text)) {
			magazine.setTweet(Boolean.parseBoolean(parser.getText()));
		}
		else if ("Tts".equals(text)) {
			magazine.setTts(Boolean.parseBoolean(parser.getText()));
		}
		else if ("AndroidAppMinVersion".equals(text)) {
			magazine.setAndroidAppMinVersion(parser.getText());
		}
		
		catalog.setMagazine(magazine);
	}
	
	private void readIssueText() {
		// Inside an Issue, ContentType sets the purchase type, whereas under Product it sets the
		// magazine's content type.
		if ("ContentType".equals(text)) {
			issueBuilder.setPurchaseType(parser.getText());
		}
		else if ("ProductId".equals(text)) {
			issueBuilder.setProductId(parser.getText());
		}
		else if ("GooglePlayProductId".equals(text)) {
			issueBuilder.setGooglePlayProductId(parser.getText());
		}
		else if ("Updated".equals(text)) {
			issueBuilder.setUpdated(parser.getText());
		}
		else if ("EnableDate".equals(text)) {
			issueBuilder.setEnableDate(parser.getText());
		}
		else if ("DisableDate".equals(text)) {
			issueBuilder.setDisableDate(parser.getText());
		}
		else if ("Released".equals(text)) {
			issueBuilder.setReleased(parser.getText());
		}
		else if ("McmArchivedUrl".equals(text)) {
			issueBuilder.setArchivedUrl(parser.getText());
		}
		else if ("McmExtractedUrl".equals(text)) {
			issueBuilder.setExtractedUrl(parser.getText());
		}
		else if ("McmTrialUrl".equals(text)) {
			
			issueBuilder.setTrialUrl(parser.getText());
		}
		else if ("CoverArtUrl".equals(text)) {
			issueBuilder.setCoverArtUrl(parser.getText());
		}
		else if ("Summary".equals(text)) {
			issueBuilder.setSummary(parser.getText());
		}
		else if ("TableOfContents".equals(text)) {
			issueBuilder.setDescription(parser.getText());
		}
	}
	
	private void readArticleText() {
		// Article children use Article-prefixed names, so they do not collide with the Issue child
		// names above.
		if ("ArticleProductId".equals(text))		{
			articleBuilder.setProductId(parser.getText());
		}
		else if ("ArticleGooglePlayProductId".equals(text)){
			articleBuilder.setGooglePlayProductId(parser.getText());
		}
		else if ("ArticleUpdated".equals(text)) {
			articleBuilder.setUpdated(parser.getText());
		}
		else if ("ArticleEnableDate".equals(text)) {
			articleBuilder.setEnableDate(parser.getText());
		}
		else if ("ArticleDisableDate".equals(text)) {
			articleBuilder.setDisableDate(parser.getText());
		}
		else if ("ArticleReleased".equals(text)) {
			articleBuilder.setReleased(parser.getText());
		}
		else if ("ArticleMcmArchivedUrl".equals(text)) {
			articleBuilder.setArchivedUrl(parser.getText());
		}
		else if ("ArticleMcmExtractedUrl".equals(text)) {
			articleBuilder.setExtractedUrl(parser.getText());
		}
		else if ("ArticleCoverArtUrl".equals(text)) {
			articleBuilder.setCoverArtUrl(parser.getText());
		}
		else if ("ArticleSummary".equals(text)) {
			articleBuilder.setSummary(parser.getText());
		}
		else if ("ArticleTableOfContents".equals(text)) {
			articleBuilder.setDescription(parser.getText());
		}
	}
	
	private void readLanguageText() {
		if (inEula) {
			// Updated and Url are the only Language children read.
			if ("Updated".equals(text)) {
				languageBuilder.setUpdated(parser.getText());
			}
			else if ("Url".equals(text)) {
				languageBuilder.setTranslationUrl(parser.getText());
			}
		}
	}

	public Catalog parse(InputStream is) {
		try {
			if (parser != null) {
				// The stream is always decoded as UTF-8.
				parser.setInput(is, "UTF-8");
				
				// Each pass handles one event until END_DOCUMENT. getName is null for text events,
				// so those leave name unchanged.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String tag = parser.getName();
					// Only these section tags move name; any other tag is a leaf whose name is
					// kept in text. Including the Ios variants and the subscription containers
					// means their text falls outside the Android handlers and is ignored.
					if ("Newsstand".equals(tag) || "Product".equals(tag) || "Publisher".equals(tag) || "Category".equals(tag) || "Map".equals(tag) || "IssueList".equals(tag) || "Issue".equals(tag) || "Article".equals(tag) || "SubscriptionItems".equals(tag) || "Subscription".equals(tag) || "GooglePlaySubscriptionItems".equals(tag) || "GooglePlaySubscription".equals(tag) || "EulaAndroid".equals(tag) || "Language".equals(tag) || "PrivacyPolicyIos".equals(tag) || "PrivacyPolicyAndroid".equals(tag) || "AsctIos".equals(tag) || "AsctAndroid".equals(tag) || "ExLinkIos".equals(tag) || "ExLinkAndroid".equals(tag) || "Advertisement".equals(tag) || "Adtag".equals(tag) || "PartyTrackAndroid".equals(tag))
						name = tag;
					
					switch (event) {
						case XmlPullParser.START_TAG:
							// text now names this start tag until the next text node is handled.
							// The Issue and Article branches below use it to tell the
							// GooglePlayProductId child apart from other tags.
							text = tag;
							if ("Newsstand".equals(name))
								readNewsstandAttributes();
							else if ("Product".equals(name))
								readProductAttributes();
							else if ("Publisher".equals(name))
								readPublisherAttributes();
							else if ("Category".equals(name))
								readCategoryAttributes();
							else if ("Map".equals(name)) {
								readMapAttributes();
							}
							else if ("IssueList".equals(name))
								readIssueListAttributes();
							else if ("Issue".equals(name)) {
								if ("GooglePlayProductId".equals(text))
									readIssueTrackEventId();
								else
									readIssueAttributes();
							}
							else if ("Article".equals(name)) {
								if ("ArticleGooglePlayProductId".equals(text))
									readArticleTrackEventId();
								else
									readArticleAttributes();
							}
							else if ("GooglePlaySubscription".equals(name))
								readGooglePlaySubscription();
							else if ("EulaAndroid".equals(name))
								startEula();
							else if ("Language".equals(name))
								readLanguageAttributes();
							else if ("ExLinkAndroid".equals(name))
								startExLink();
							else if ("Advertisement".equals(name))
								readAdvertisementAttributes();
							else if ("Adtag".equals(name))
								readAdtagAttributes();
							else if ("PartyTrackAndroid".equals(name))
								readPartyTrackAttributes();
							break;
						case XmlPullParser.END_TAG:
							// End tags update name too, through the check above. Closing Publisher
							// or Map restores Product, so the Product text elements that follow
							// are still read.
							if ("Publisher".equals(tag) || "Map".equals(tag)) {
								name = "Product";
							}
							else {
								if ("Category".equals(tag))
									finishCategory();
								else if ("Issue".equals(tag)) {
									finishIssue();
								}
								else if ("Article".equals(tag)) {
									finishArticle();
								}
								else if ("EulaAndroid".equals(tag)) {
									finishEula();
								}
								else if ("Language".equals(tag)) {
									finishLanguage();
								}
								else if ("ExLinkAndroid".equals(tag)){
									finishExLink();
								}
								else if ("Advertisement".equals(tag)) {
									finishAdvertisement();
								}
								else if ("Adtag".equals(tag)) {
									finishAdtag();
								}
							}
							break;
						case XmlPullParser.TEXT:
							// Whitespace-only nodes are skipped. The setters receive the untrimmed
							// text.
							if (!TextUtils.isEmpty(parser.getText().trim())) {
								if ("Product".equals(name)) {
									readProductText();
								}
								else if ("Issue".equals(name)) {
									readIssueText();
								}
								else if ("Article".equals(name)) {
									readArticleText();
								}
								else if ("Language".equals(name)) {
									readLanguageText();
								}
								else if ("PrivacyPolicyAndroid".equals(name)) {
									readPrivacyPolicyUrl();
								}
								else if ("AsctAndroid".equals(name)){
									readAsctAndroidUrl();
								}
								else if ("ExLinkAndroid".equals(name)){
									readExLinkText();
								}
								else if ("Advertisement".equals(name)) {
									readAdvertisementText();
								}
								else if ("Adtag".equals(name)) {
									readAdtagText();
								}
							}
							// Clearing text after every text node means later text in the same
							// parent, once a child has closed, cannot match a leaf name again.
							text = "";
							break;
					}
				}
				
				// With no Category in the feed, a default with id "-1", named after the magazine
				// title and selected, is built so the catalog always has at least one category.
				if (catalog.getCategories().getCategories().isEmpty()) {
					categoryBuilder = new Category();
					categoryBuilder.setOrder(catalog.getCategories().getCategories().size());
					categoryBuilder.setId("-1");
					categoryBuilder.setName(catalog.getMagazine().getTitle());
					categoryBuilder.setNameEn(catalog.getMagazine().getTitle());
					categoryBuilder.setSelected(true);
				}
				
				// Stores whatever categoryBuilder holds: either the default above or the last
				// category parsed.
				catalog.getCategories().putCategory(categoryBuilder.getId(), categoryBuilder.duplicate());
			}
			
			// The copy is taken before the finally block nulls catalog, so the caller receives the
			// parsed content.
			return (catalog.copy());
		}
		catch (Exception e) {
			// Any parse error is swallowed, and the method falls through to return an empty
			// Catalog.
			;
		}
		finally {
			// After this, a second parse call finds parser and catalog null, fails inside the try
			// and returns an empty Catalog.
			parser = null;
			catalog = null;
			name = null;
			issueBuilder = null;
			languageBuilder = null;
			advertisement = null;
			adtagBuilder = null;
			categoryBuilder = null;
			exLink = null;
		}
		
		// Reached only when an exception was caught.
		return (new Catalog());
	}
}
